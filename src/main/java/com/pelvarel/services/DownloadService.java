/*
 * Runs an Android service that downloads queued podcast episodes and their feed and episode images
 * into a storage directory, with one worker thread per session. onStartCommand starts that thread,
 * or, if one is already running, schedules restartDownloads 15 seconds later to rebuild
 * episodeQueue from the PlaylistStore. The thread first caches images for every candidate episode.
 * It then pulls episodes through nextEpisode and passes each one to downloadEpisode and
 * downloadFile, until nextEpisode returns null after running stopDownloads. episodeQueue doubles
 * as the lock that the timers, the worker thread and the start commands synchronize on, and a
 * watchdog timer drops a connection that stops delivering bytes.
 */
package com.pelvarel.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.cr;
import android.support.v7.cu;
import android.text.TextUtils;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.LaunchContainer;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service
 {
	private final static String TAG = DownloadService.class.getSimpleName();
	/**
	 * These work out to 33,000, 123,000, 15,000 and 30,000 ms; the two timeouts pass through
	 * storageSettings.a before they are set on the connection.
	 */
	private static final long CONNECT_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(33, TimeUnit.SECONDS);
	private static final long READ_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(123, TimeUnit.SECONDS);
	private static final long RESTART_DELAY_MS = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS);
	private static final long WATCHDOG_PERIOD_MS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes must be left after a download; the 1,048,576-byte
	 * value is used only after an I/O error when the file size is unknown.
	 */
	private static final long MIN_FREE_DISK_SPACE_BYTES = 100L * 1024 * 1024;
	private static final long LOW_DISK_SPACE_BYTES = 1024L * 1024;

	/**
	 * Non-null while a session runs; onStartCommand starts a new thread only when this is null,
	 * and stopDownloads clears it.
	 */
	private static Thread downloadThread;

	/**
	 * Shared so that disconnect() can abort the transfer from the watchdog, onDestroy, a cancel
	 * command or restartDownloads.
	 */
	private static HttpURLConnection connection;

	/**
	 * One 65,536-byte read buffer, reused for every file.
	 */
	private static final byte[] buffer = new byte[64 * 1024];

	/**
	 * Checked by canDownload and inside the read loop; once set, the running transfer fails and
	 * nextEpisode ends the session; it also suppresses content-error posts and the incomplete
	 * notice.
	 */
	private static boolean stopRequested = false;

	private static Episode currentEpisode;
	private static Timer watchdogTimer = null;
	/**
	 * bytesRead counts bytes of the current file; the watchdog compares it with lastBytesRead from
	 * its previous tick.
	 */
	private static long lastBytesRead = 0;
	private static long bytesRead = 0;
	private static Timer restartTimer = null;

	/**
	 * Filled by collectDownloads in restartDownloads and read by nextEpisode in order.
	 */
	private static final ArrayList<Episode> episodeQueue = new ArrayList<>();
	/**
	 * nextIndex points into episodeQueue; maxProgress, remainingCount and failedCount feed the
	 * notification and the final broadcasts of a session.
	 */
	private static int nextIndex;
	private static int totalCount;
	private static int maxProgress;
	private static int remainingCount;
	private static int failedCount;

	/**
	 * Tells sendIntent whether DOWNLOAD_STARTED has gone out this session; the worker thread
	 * resets it to false.
	 */
	private static boolean started = false;

	private static NotificationManager notificationManager;
	private static PlaylistStore episodeStore;
	private static cr storageSettings;
	private static cu networkMonitor;
	private static File downloadDir;

	/**
	 * Outcome of downloadFile: NULL for an empty URL or file name, CACHED when the file already
	 * exists or a partial file was renamed into place, SUCCESS after a complete transfer, NO_SPACE
	 * when storage ran short, FAILURE otherwise.
	 */
	public enum DownloadResult
	{
		NULL,
		CACHED,
		SUCCESS,
		FAILURE,
		NO_SPACE
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// With null here, clients can only start the service, not bind to it.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		StitcherApp.setApplication(this.getApplication());

		// downloadDir is read here and again by the worker thread at the start of each session.
		notificationManager = NotificationManager.class.cast(StitcherApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
		episodeStore = PlaylistStore.getInstance();
		storageSettings = cr.a();
		networkMonitor = cu.a();
		downloadDir = storageSettings.K();
	}

	@Override
	public void onDestroy()
	{
		synchronized (episodeQueue)
		{
			cancelRestart();

			// Setting the flag and dropping the connection ends the worker thread's current
			// transfer instead of letting it continue after the service is destroyed.
			stopRequested = true;

			disconnect();

			storageSettings.c(false);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent yields a null action that matches neither branch, so the call only
		// returns.
		final String action = (intent == null) ? null : intent.getAction();

		if (AppConfig.DEBUG) StitcherLogger.d(TAG, "Started DownloadService with: " + action);

		if ("CANCEL_DOWNLOAD".equals(action))
		{
			synchronized (episodeQueue)
			{
				// A missing or zero stationId cancels everything; any other value only rebuilds
				// the queue 15 seconds later, and the running transfer is dropped only if its
				// episode left the queue.
				if (intent.getLongExtra("stationId", 0) == 0)
				{
					if (AppConfig.DEBUG) StitcherLogger.i(TAG, "Cancelling all currently active downloads");
					stopRequested = true;
					cancelRestart();
					disconnect();
				}
				else
				{
					scheduleRestart();
				}
			}
		}
		else if ("DOWNLOAD_EPISODES".equals(action))
		{
			synchronized (episodeQueue)
			{
				// A second DOWNLOAD_EPISODES while a thread runs is folded into a delayed
				// restartDownloads that rebuilds the queue in place.
				if (downloadThread == null)
				{
					// Clearing the flag undoes an earlier cancel so canDownload can pass.
					stopRequested = false;

					if (storageSettings.M())
					{
						if (canDownload())
						{
							startDownloadThread();
						}
						else
						{
							if (AppConfig.DEBUG)
								StitcherLogger.i(TAG, "Device cannot cache content at this time, or cancelation of downloads was requested.");

							sendIntent(new Intent("UNAVAILABLE_DOWNLOAD"));
							stopSelf();
						}
					}
					else
					{
						if (AppConfig.DEBUG)
							StitcherLogger.i(TAG, "Write access to external storage is unavailable at this time.");

						sendIntent(new Intent("UNAVAILABLE_STORAGE"));
						stopSelf();
					}
				}
				else
				{
					scheduleRestart();
				}
			}
		}

		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	// Downloads into downloadDir through a temporary file; up to 3 attempts, following redirects.
	private DownloadResult downloadFile(final String fileUrl, final String fileName, final String tempName)
	{
		URL url;
		File targetFile;
		File tempFile;
		boolean okToRename;
		long freeSpace;

		DownloadResult result = DownloadResult.FAILURE;
		boolean done = false;

		// Only a redirect, or a 200 response not accepted as complete, leaves tries in place;
		// every other outcome sets remainingTries to 0 or returns.
		int remainingTries = 3;
		String location = fileUrl;

		while ((!done) && (remainingTries-- > 0))
		{
			// An empty Location header from a redirect also ends here, on the next pass, as NULL.
			if (TextUtils.isEmpty(location) || TextUtils.isEmpty(fileName))
				return DownloadResult.NULL;
			try
			{
				url = new URL(location);
			}
			catch (MalformedURLException e)
			{
				if (AppConfig.DEBUG)
					StitcherLogger.e(TAG, "Malformed URL = \"" + location + '"', e);

				return DownloadResult.FAILURE;
			}

			// An existing target or a leftover partial file under tempName counts as CACHED
			// without any network request.
			targetFile = new File(downloadDir, fileName);
			if (targetFile.exists())
				return DownloadResult.CACHED;

			if (!TextUtils.isEmpty(tempName))
			{
				File partialFile = new File(downloadDir, tempName);
				if (partialFile.exists() && partialFile.renameTo(targetFile))
					return DownloadResult.CACHED;
			}

			// Checked before connecting: for example, a value of 80 MiB from Q() is below 100 MiB,
			// so NO_SPACE is returned at once.
			if (((freeSpace = storageSettings.Q()) < MIN_FREE_DISK_SPACE_BYTES))
			{
				StitcherLogger.breadcrumb(TAG, "Insufficient Free Space Remaining", new RuntimeException(String.format("free space remaining = %,d bytes : url = %s", freeSpace, url)));

				return DownloadResult.NO_SPACE;
			}

			// Every transfer writes to this fixed name and is renamed to the target only when
			// complete, so the target name appears only after the finally block renames it.
			tempFile = new File(downloadDir, "((active.download))");
			okToRename = false;

			InputStream urlStream = null;
			OutputStream fileOutStream = null;
			long expectedFileSize = 0;

			try
			{
				// setFollowRedirects is static and affects every HttpURLConnection in the process;
				// redirects the connection returns unfollowed reach the 301/302 case below.
				HttpURLConnection.setFollowRedirects(true);
				connection = HttpURLConnection.class.cast(url.openConnection());
				if (connection != null)
				{
					connection.setUseCaches(false);
					connection.setDoInput(true);
					connection.setDoOutput(false);
					connection.setRequestProperty("Connection", "close");
					connection.setRequestProperty("User-Agent", "PodcastPlayer/Android");
					connection.setConnectTimeout(storageSettings.a(CONNECT_TIMEOUT_MS));
					connection.setReadTimeout(storageSettings.a(READ_TIMEOUT_MS));
					connection.connect();

					// getInputStream throws for HTTP error statuses, so those reach the catch
					// blocks rather than the default case.
					urlStream = connection.getInputStream();
				}

				// The HTTP_UNAVAILABLE fallback for a null connection falls into the default case
				// and ends the attempts.
				int rc = (connection == null) ? HttpURLConnection.HTTP_UNAVAILABLE : connection.getResponseCode();
				switch (rc)
				{
					case HttpURLConnection.HTTP_OK:
						fileOutStream = new FileOutputStream(tempFile);

						// getContentLength returns -1 when the length is unknown, which is handled
						// after the read loop.
						expectedFileSize = connection.getContentLength();

						if (stopRequested)
							throw new Exception("Worker Agent Stop Requested");

						if (expectedFileSize > 0)
						{
							long freeSpaceNow = storageSettings.Q();

							// With a known length, 100 MiB must still remain afterwards: 150 MiB
							// free minus a 60 MiB file leaves 90 MiB, so NO_SPACE; the return
							// still runs finally, which deletes the temporary file and
							// disconnects.
							if ((freeSpaceNow - expectedFileSize) < MIN_FREE_DISK_SPACE_BYTES)
							{
								StitcherLogger.breadcrumb(TAG, "Insufficient Free Space Remaining", new RuntimeException(String.format("free space remaining = %,d bytes : download size = %,d bytes : url = %s", freeSpaceNow, expectedFileSize, url)));
								return DownloadResult.NO_SPACE;
							}
						}

						long lastTickTime = System.nanoTime();
						// Reset for each file; the watchdog sees this counter move as long as data
						// flows.
						bytesRead = 0;
						while (true)
						{
							int dataRead = urlStream.read(buffer);
							if (dataRead == -1)
								break;

							// Checked per chunk of up to 64 KiB; the thrown Exception lands in the
							// Throwable catch and ends the attempts as FAILURE.
							if (stopRequested)
								throw new Exception("Worker Agent Stop Requested");

							bytesRead += dataRead;

							fileOutStream.write(buffer, 0, dataRead);
						}

						// Unknown length accepts any non-empty body; a known length must match
						// exactly, e.g. 1,000,000 expected but 999,424 read leaves done false and
						// the loop tries again.
						if (expectedFileSize < 0)
						{
							if (bytesRead > 0)
							{
								okToRename = true;
								done = true;
							}
						}
						else if (expectedFileSize == bytesRead)
						{
							okToRename = true;
							done = true;
						}

						break;

					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
						final String newUrl = connection.getHeaderField("Location");

						if (url.getPath().equals(newUrl))
							throw new IOException(("RECURSIVE URL REDIRECTION DETECTED"));
						else
							location = newUrl;

						break;

					default:
						remainingTries = 0;
						break;
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass; it ends the attempts as
				// FAILURE.
				remainingTries = 0;
			}
			catch (IOException e)
			{
				long freeSpaceRemaining = storageSettings.Q();

				StitcherLogger.breadcrumb(TAG, String.format("free space remaining = %,d bytes : url = %s", freeSpaceRemaining, url), e);

				// NO_SPACE when free space is below the expected size, e.g. 20 MB free for a 50 MB
				// file, or, with unknown size, below 1 MiB; otherwise the result stays FAILURE.
				if (((expectedFileSize > 0) && (freeSpaceRemaining < expectedFileSize)) || ((expectedFileSize <= 0) && (freeSpaceRemaining < LOW_DISK_SPACE_BYTES)))
				{
					result = DownloadResult.NO_SPACE;
				}

				remainingTries = 0;
			}
			catch (Throwable e)
			{
				remainingTries = 0;
			}
			finally
			{
				if (urlStream != null)
				{
					try
					{
						urlStream.close();
					}
					catch (Exception e)
					{
						// A failing close cancels the rename, so the temporary file is discarded.
						okToRename = false;
					}
					urlStream = null;
				}
				if (fileOutStream != null)
				{
					try
					{
						fileOutStream.close();
					}
					catch (Exception e)
					{
						okToRename = false;
						tempFile.delete();
					}
					finally
					{
						// The rename publishes the file; if it fails, okToRename becomes false and
						// the attempt does not count as done.
						if (okToRename)
							okToRename = tempFile.renameTo(targetFile);
						else
							tempFile.delete();
					}
					fileOutStream = null;
				}

				// only a completely written and renamed file counts as done
				done = okToRename;

				// Runs on every pass, so each retry and each redirect gets a fresh connection.
				disconnect();
			}
		}

		if (done)
		{
			result = DownloadResult.SUCCESS;
		}
		else if (!DownloadResult.NO_SPACE.equals(result))
		{
			result = DownloadResult.FAILURE;
		}

		return result;
	}

	// Sends "DOWNLOAD_STARTED" once before the first other broadcast of a session.
	private void sendIntent(Intent intent)
	{
		final String action = intent.getAction();

		final boolean actionIsStarting = ("DOWNLOAD_STARTED".equals(action));
		// For example, a session's first call with DOWNLOAD_FAILED broadcasts DOWNLOAD_STARTED and
		// then DOWNLOAD_FAILED; a later DOWNLOAD_STARTED is dropped.
		if (!started)
		{
			started = true;

			if (!actionIsStarting)
				StitcherApp.broadcast(new Intent("DOWNLOAD_STARTED"));
		}
		else if (actionIsStarting)
		{
			return;
		}

		StitcherApp.broadcast(intent);
	}

	private void cacheFeedDownloads(Podcast feed)
	{
		String fileName;
		String fileUrl;
		DownloadResult result;

		// Tries the large, regular and small feed images in turn with no temporary name, stopping
		// only when one returns NO_SPACE; failures move on to the next image.
		if (feed != null)
		{
			fileUrl = feed.getLargeImageUrl();
			fileName = UrlUtils.imageFileName(fileUrl);

			if (!DownloadResult.NO_SPACE.equals(result = downloadFile(fileUrl, fileName, null)))
			{
				fileUrl = feed.getImageUrl();
				fileName = UrlUtils.imageFileName(fileUrl);

				if (!DownloadResult.NO_SPACE.equals(result = downloadFile(fileUrl, fileName, null)))
				{
					fileUrl = feed.getSmallImageUrl();
					fileName = UrlUtils.imageFileName(fileUrl);

					downloadFile(fileUrl, fileName, null);
				}
			}
		}
	}

	private void cacheEpisodeMedia(Episode episode)
	{
		String fileName;
		String fileUrl;

		// The same chain for the episode image and then its thumbnail.
		if (episode != null)
		{
			fileUrl = episode.getImageUrl();
			fileName = UrlUtils.imageFileName(fileUrl);

			if (!DownloadResult.NO_SPACE.equals(downloadFile(fileUrl, fileName, null)))
			{
				fileUrl = episode.getThumbnailUrl();
				fileName = UrlUtils.imageFileName(fileUrl);

				downloadFile(fileUrl, fileName, null);
			}
		}
	}

	private DownloadResult downloadEpisode(Episode episode)
	{
		final DownloadResult result;

		if (episode == null)
		{
			result = DownloadResult.NULL;
		}
		else
		{
			result = downloadFile(episode.getMediaUrl(), UrlUtils.episodeAudioName(episode), UrlUtils.tempName(episode));

			switch (result)
			{
				// An empty media URL or file name drops the episode from the store's download list
				// without counting a failure.
				case NULL:
					episodeStore.removeDownload(episode);
					break;

				case NO_SPACE:
					// The flag makes nextEpisode end the session; with no break, NO_SPACE also
					// runs the failure handling below, and the flag keeps it from posting a
					// content error.
					stopRequested = true;
					sendIntent(new Intent("UNAVAILABLE_STORAGE_FULL"));
				case FAILURE:
					if (AppConfig.DEBUG) StitcherLogger.i(TAG, "-- Failure downloading \"" + episode.getTitle() + '"');

					failedCount++;
					episodeStore.removeDownload(episode);
					episodeStore.updateFeed(episode.getFeed());

					Intent intent = new Intent("DOWNLOAD_FAILED");
					intent.putExtra("feedId", (episode.getFeed() == null) ? 0 : episode.getFeed().getEffectiveId());
					intent.putExtra("episodeId", episode.getId());
					sendIntent(intent);

					if (!stopRequested)
					{
						PostService.ActionIntents.sendContentError((episode.getFeed() == null) ? 0 : episode.getFeed().getEffectiveId(), episode.getId());
					}
					break;

				case CACHED:
					if (AppConfig.DEBUG) StitcherLogger.i(TAG, "-- Already cached \"" + episode.getTitle() + '"');

					// A file already on disk is recorded as cached and announced as
					// DOWNLOAD_UPDATED, with nothing posted to PostService.
					episodeStore.markCached(episode.getId(), null);
					episodeStore.updateEpisode(episode);
					episodeStore.updateFeed(episode.getFeed());

					storageSettings.b(true);

					Intent intent2 = new Intent("DOWNLOAD_UPDATED");
					intent2.putExtra("feedId", episode.getFeed().getEffectiveId());
					intent2.putExtra("episodeId", episode.getId());
					sendIntent(intent2);
					break;

				case SUCCESS:
					if (AppConfig.DEBUG) StitcherLogger.i(TAG, "-- Success downloading \"" + episode.getTitle() + '"');

					episodeStore.markDownloaded(episode, downloadDir);

					final Podcast feed = episode.getFeed();
					// A feed with no episodes loaded gets this one added before the feed is saved.
					if ((feed != null) && feed.getEpisodes().isEmpty())
					{
						feed.addEpisode(episode);
					}

					episodeStore.updateEpisode(episode);
					episodeStore.updateFeed(episode.getFeed());

					storageSettings.b(true);

					Intent intent3 = new Intent("DOWNLOAD_SUCCEEDED");
					intent3.putExtra("feedId", episode.getFeed().getEffectiveId());
					intent3.putExtra("episodeId", episode.getId());
					sendIntent(intent3);

					PostService.ActionIntents.sendDownloadSucceeded(episode.getFeed().getEffectiveId(), episode.getId());
					break;

				default:
					break;
			}
		}

		return result;
	}

	private void scheduleRestart()
	{
		synchronized (episodeQueue)
		{
			// Cancelling first makes repeated requests collapse into one restartDownloads run, 15
			// seconds after the last request.
			cancelRestart();
			restartTimer = new Timer("RestartDownloadTimer");
			restartTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					synchronized (episodeQueue)
					{
						restartDownloads();
					}
				}
			}, RESTART_DELAY_MS);
		}
	}

	private static void cancelRestart()
	{
		synchronized (episodeQueue)
		{
			if (restartTimer != null)
			{
				restartTimer.cancel();
				restartTimer = null;
			}
		}
	}

	// Drops the connection when no bytes arrived during a whole watchdog period.
	private static void startWatchdog()
	{
		synchronized (episodeQueue)
		{
			stopWatchdog();

			// Example: a tick sees bytesRead at 500,000 and stores it; if the next tick still sees
			// 500,000, it disconnects, which does nothing when no connection is open.
			lastBytesRead = 0;

			watchdogTimer = new Timer("EpisodeDownloaderWatchdog");
			watchdogTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					synchronized (episodeQueue)
					{
						if (lastBytesRead != bytesRead)
						{
							lastBytesRead = bytesRead;
						}
						else
						{
							disconnect();
						}
					}
				}
			}, WATCHDOG_PERIOD_MS, WATCHDOG_PERIOD_MS);
		}
	}

	private static void stopWatchdog()
	{
		synchronized (episodeQueue)
		{
			if (watchdogTimer != null)
			{
				watchdogTimer.cancel();
				watchdogTimer.purge();
				watchdogTimer = null;
			}
		}
	}

	private static void disconnect()
	{
		synchronized (episodeQueue)
		{
			if (connection != null)
			{
				try
				{
					connection.setConnectTimeout(1);
					connection.setReadTimeout(1);
					connection.disconnect();
					// Clearing the field tells restartDownloads that no transfer is running;
					// exceptions are swallowed so timer and main-thread callers carry on.
					connection = null;
				}
				catch (Exception ignore)
				{

				}
			}
		}
	}

	private boolean canDownload()
	{
		if (stopRequested || networkMonitor.r())
			return false;

		// onStartCommand runs on the main thread, so there the N() check gets no second chance;
		// from the worker thread, including inside nextEpisode while it holds episodeQueue, the
		// 4,321 ms sleep also delays other synchronized callers.
		if (!storageSettings.N())
		{
			if (storageSettings.e())
				return false;

			// wait briefly and check once more, except on the main thread, which must not sleep
			if (Looper.myLooper() == Looper.getMainLooper())
				return false;

			try
			{
				Thread.sleep(4321L);
			}
			catch (InterruptedException e)
			{
				// An interrupt counts as unable to download.
				return false;
			}

			return storageSettings.N();
		}

		return true;
	}

	private List<Episode> restartDownloads()
	{
		// The two marker names and each stored episode's image file go into allCachedFiles, which
		// is handed to collectDownloads; here only its size is logged.
		final String activeDownloadMarker = "((active.download))";

		List<Episode> candidateEpisodes = null;
		List device_cached_images = new ArrayList<>();
		List<Episode> device_cached_episodes = new ArrayList<>();
		TreeSet<String> allCachedFiles = new TreeSet<>();
		TreeSet<String> allDroppedFiles = new TreeSet<>();

		if (AppConfig.DEBUG) StitcherLogger.i(TAG, "Restarting downloads for offline listening.");

		allCachedFiles.add(activeDownloadMarker);
		allCachedFiles.add("((active.cache))");

		for (Episode episode : episodeStore.getStoredEpisodes())
		{
			String media_image_file_name = episode.getMediaImageFileName();
			if (!TextUtils.isEmpty(media_image_file_name))
			{
				allCachedFiles.add(media_image_file_name);
			}
		}

		synchronized (episodeQueue)
		{
			failedCount = 0;

			// Resetting nextIndex makes an already running worker loop continue from the start of
			// the rebuilt queue.
			nextIndex = 0;

			try
			{
				// An exception leaves candidateEpisodes null, which the worker thread treats as
				// nothing to download; finally still hands both device lists to storageSettings.
				candidateEpisodes = episodeStore.collectDownloads(device_cached_episodes, episodeQueue, allCachedFiles, allDroppedFiles, device_cached_images);
			}
			catch (Exception e)
			{
				StitcherLogger.e(TAG, e);
			}
			finally
			{
				storageSettings.a(device_cached_episodes);
				storageSettings.b(device_cached_images);
			}

			maxProgress = episodeQueue.size();
			remainingCount = maxProgress;

			if (storageSettings.R())
			{
				if (AppConfig.DEBUG) StitcherLogger.i(TAG, "Restarting: " + remainingCount + " episodes.");

				if (remainingCount > 0)
				{
					notificationManager.notify(AppConfig.DOWNLOAD_NOTIFICATION_ID, buildNotification());
				}

				try
				{
					if ((connection != null) && (currentEpisode != null))
					{
						// The running transfer is counted on top of the queued ones: 4 queued plus
						// one active gives 5.
						remainingCount += 1;

						long current_episode_id = currentEpisode.getId();

						boolean current_downloading = false;

						for (Episode ep : episodeQueue)
						{
							if (ep.getId() == current_episode_id)
							{
								current_downloading = true;
								break;
							}
						}

						// the running download is no longer queued
						if (!current_downloading)
						{
							disconnect();
						}
					}

				}
				catch (Exception ignore)
				{

				}
			}

			// Sent even when R() is false, so listeners refresh after every rebuild.
			Intent intent = new Intent("DOWNLOAD_UPDATED");
			sendIntent(intent);
		}

		StitcherLogger.d(TAG, "-- Cached file count = " + allCachedFiles.size());
		StitcherLogger.d(TAG, "-- Deleted file count = " + allDroppedFiles.size());

		return candidateEpisodes;
	}

	private Notification buildNotification()
	{
		Notification notification;

		synchronized (episodeQueue)
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setOngoing(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			if (currentEpisode == null)
			{
				builder.setContentTitle(getString(R.string.download_status_title));
			}
			else
			{
				builder.setContentTitle(getString(R.string.download_status_title) + ' ' + currentEpisode.getTitle());
			}

			if (remainingCount > 0)
			{
				builder.setContentText(getResources().getQuantityString(R.plurals.downloads_remaining, remainingCount, remainingCount));
			}
			else
			{
				builder.setContentText("");
			}

			if (maxProgress > 0)
			{
				builder.setTicker(getResources().getQuantityString(R.plurals.new_downloads, maxProgress, maxProgress));
			}
			else
			{
				builder.setTicker("");
			}

			builder.setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? R.drawable.stat_sys_download_done : R.drawable.stat_sys_download);

			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));

			// Tapping the notification opens LaunchContainer with the SHOW_PLAYER action.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LaunchContainer.class).setAction("SHOW_PLAYER"), 0));

			// Progress is maxProgress minus remainingCount: 4 queued with 3 remaining shows 1 of
			// 4; with none remaining the bar shows full.
			if (remainingCount > 0)
				builder.setProgress(maxProgress, maxProgress - remainingCount, false);
			else
				builder.setProgress(maxProgress, maxProgress, false);

			notification = builder.build();
		}

		return notification;
	}

	private Episode nextEpisode()
	{
		synchronized (episodeQueue)
		{
			totalCount = episodeQueue.size();

			// canDownload is checked before each episode, so a stop request or a failed storage
			// check ends the session between files.
			if (canDownload() && (nextIndex < totalCount))
			{
				return episodeQueue.get(nextIndex++);
			}

			// This final notification is posted just before stopDownloads cancels it.
			notificationManager.notify(AppConfig.DOWNLOAD_NOTIFICATION_ID, buildNotification());

			stopDownloads();
		}

		return null;
	}

	private void stopDownloads()
	{
		synchronized (episodeQueue)
		{
			stopWatchdog();
			cancelRestart();

			// Unprocessed episodes count as failed: 2 failures with 3 remaining gives 5 in the
			// incomplete notice.
			failedCount += remainingCount;
			remainingCount = 0;
			maxProgress = 0;
			totalCount = 0;
			nextIndex = 0;
			episodeQueue.clear();
			currentEpisode = null;
			// Clearing downloadThread lets the next DOWNLOAD_EPISODES start a new worker.
			downloadThread = null;

			// R() is read before c(false) runs, so the stopped broadcast depends on the value from
			// before this teardown.
			boolean sendNotice = storageSettings.R();
			storageSettings.c(false);
			storageSettings.a(false);
			storageSettings.a((List) null);
			storageSettings.b((List) null);

			if (sendNotice)
			{
				sendIntent(new Intent("DOWNLOAD_STOPPED"));
			}

			notificationManager.cancel(AppConfig.DOWNLOAD_NOTIFICATION_ID);

			// A user stop or a full disk suppresses the incomplete notice.
			if ((failedCount > 0) && !stopRequested)
			{
				String msg = getResources().getQuantityString(R.plurals.download_incomplete, failedCount, failedCount);

				sendIntent(new Intent("DOWNLOAD_INCOMPLETE").putExtra("messageText", msg));
			}
		}

		// Called outside the lock, ending the foreground state and the service after a worker
		// session.
		stopForeground(true);
		stopSelf();
	}

	private void startDownloadThread()
	{
		downloadThread = new Thread("EpisodeDownloaderThread")
		{
			@Override
			public void run()
			{
				synchronized (episodeQueue)
				{
					// started = false makes the session's first broadcast be preceded by
					// DOWNLOAD_STARTED.
					connection = null;
					currentEpisode = null;

					failedCount = 0;
					remainingCount = 0;
					maxProgress = 0;
					totalCount = 0;
					nextIndex = 0;

					episodeQueue.clear();

					episodeStore.resetDownloads();

					started = false;

					storageSettings.c(true);
				}

				// A null directory or a failed M() check ends the session immediately.
				downloadDir = storageSettings.K();

				if ((downloadDir != null) && storageSettings.M())
				{
					if (AppConfig.DEBUG) StitcherLogger.i(TAG, "Downloading to " + downloadDir.getAbsolutePath());

					List<Episode> stickyEpisodes = restartDownloads();

					// A null list means collectDownloads threw, an empty one means nothing is
					// wanted; either way the session ends.
					if ((stickyEpisodes == null) || stickyEpisodes.isEmpty())
					{
						if (AppConfig.DEBUG) StitcherLogger.i(TAG, "Unable to gather episode list for download.");

						stopDownloads();
					}
					else if (remainingCount <= 0)
					{
						if (AppConfig.DEBUG) StitcherLogger.i(TAG, "All offline episodes for this session have been downloaded.");

						stopDownloads();
					}
					else
					{
						if (AppConfig.DEBUG) StitcherLogger.i(TAG, "Downloading " + remainingCount + " episodes.");

						// Goes foreground with the ongoing notification before the long transfer
						// loop; the watchdog starts only now, after the setup above.
						startForeground(AppConfig.DOWNLOAD_NOTIFICATION_ID, buildNotification());

						startWatchdog();

						// images first, then the queued episodes themselves
						for (Episode episode : stickyEpisodes)
						{
							// A failed canDownload check during image caching ends the session
							// before any episode audio is fetched.
							if (canDownload())
							{
								cacheFeedDownloads(episode.getFeed());
								cacheEpisodeMedia(episode);
								storageSettings.O();
							}
							else
							{
								stopDownloads();
								return;
							}
						}

						// nextEpisode returns null once the queue is exhausted or canDownload
						// fails, and by then has already run stopDownloads.
						while ((currentEpisode = nextEpisode()) != null)
						{
							if (AppConfig.DEBUG)
								StitcherLogger.i(TAG, "Downloading " + nextIndex + " of " + totalCount + " (" + remainingCount + " remaining) episode \"" + currentEpisode.getTitle() + "\" in feed \"" + currentEpisode.getFeed().getName() + '"');

							notificationManager.notify(AppConfig.DOWNLOAD_NOTIFICATION_ID, buildNotification());

							cacheFeedDownloads(currentEpisode.getFeed());
							cacheEpisodeMedia(currentEpisode);
							downloadEpisode(currentEpisode);
							storageSettings.O();

							synchronized (episodeQueue)
							{
								// Decremented after each episode whatever its result, so the
								// notification counts finished attempts, not successes.
								remainingCount -= 1;
							}
						}
					}
				}
				else
				{
					if (AppConfig.DEBUG) StitcherLogger.i(TAG, "External storage volume is currently unavailable or read-only.");

					stopDownloads();
				}
			}
		};

		// Math.min(2, MAX_PRIORITY) is 2, below Thread.NORM_PRIORITY of 5.
		downloadThread.setPriority(Math.min(2, Thread.MAX_PRIORITY));
		downloadThread.start();
	}
}
