/*
 * Prefetches the start of podcast episode audio so later playback can begin sooner. Callers go
 * through the nested launcher, which builds intents that the service handles one at a time on its
 * worker thread. Single-episode requests are either fetched at once or put in the shared preload
 * store when preloading is not allowed yet, and a favorites run later drains that store. Results
 * go out as "PRELOADED_FAVORITES" intents to PostService. The store and account manager are looked
 * up in onCreate, which the service lifecycle runs before any intent is handled.
 */
package com.pelvarel.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v7.AccountManager;
import android.support.v7.FavoritesQuery;
import android.support.v7.NotificationSettings;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.EpisodeDownload;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class PreloaderService extends IntentService
{
    /**
     * Passed to the superclass by the no-argument constructor as the worker thread name, and used
     * as the log tag throughout.
     */
    private static final String TAG = PreloaderService.class.getSimpleName();

    /**
     * Shared queue of pending preloads; favorites runs add to it, retry from it and remove from
     * it, so its state carries over between intents.
     */
    private PlaylistStore preloadQueue;
    private AccountManager accountManager;

    public PreloaderService()
	{
        super(TAG);
    }

    public PreloaderService(String name)
	{
        super(name);
    }

    //////////////////////////////////////////////////////////////////
    //
    // STATIC
    //
    //////////////////////////////////////////////////////////////////
    
    public static class PreloaderLauncher 
	{
        //////////////////////////////////////////////////////////////////
    	//
    	// STATIC
    	//
    	//////////////////////////////////////////////////////////////////
		
        public static void startFavoritesPreload()
		{
            // Carries no offlineEpisodeIds extra, so the handler passes a null id array on to
            // preloadFavorites2.
            Intent preloader = new Intent(StitcherApp.getAppContext(), PreloaderService.class);
            preloader.setAction("PRELOAD_FAVORITES");
            StitcherApp.launchService(preloader);
        }

        public static void startContentPreload(String url, long episodeId, boolean sendPing)
		{
			if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFile(): episode id = " + episodeId); 
            // The extras set here must match the keys read in onHandleIntent; no "size" extra is
            // set, so the handler falls back to its default of 1.
            Intent preloader = new Intent(StitcherApp.getAppContext(), PreloaderService.class);
            preloader.setAction("PRELOAD_CONTENT");
            preloader.putExtra("url", url);
            preloader.putExtra("episodeId", episodeId);
            preloader.putExtra("ping", sendPing);
            StitcherApp.launchService(preloader);
        }

	    /**
	     * Uses the same action as startFavoritesPreload and adds only the id array, which is then
	     * passed to updatePreloads along with the fetched favorites.
	     */
	    public static void startOfflineFavoritesPreload(long[] previousItemIds)
		{
            Intent preloader = new Intent(StitcherApp.getAppContext(), PreloaderService.class);
            preloader.setAction("PRELOAD_FAVORITES");
            preloader.putExtra("offlineEpisodeIds", previousItemIds);
            StitcherApp.launchService(preloader);
	    }
	}
	
    //////////////////////////////////////////////////////////////////
    //
    // PRIVATE
    //
    //////////////////////////////////////////////////////////////////
    
    private void preloadFavorites2(long[] episodeIds)
	{
		// Nothing happens when the favorites query returns null items; an empty list still
		// refreshes the queue.
		FavoritesQuery.FavoritesResult result = new FavoritesQuery().fetchFavorites();
		if (result.items != null)
		{
			if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): Preloading " + result.items.size() + " items");
			// The queue is refreshed before the preload check, so favorites get queued even when
			// downloading has to wait.
			preloadQueue.updatePreloads(result.items, episodeIds);
			
			// Downloads happen only when the account manager allows them now; otherwise the
			// refreshed queue waits for a later run.
			if (accountManager.canPreloadNow())
			{
				List<EpisodeDownload> preloadItems = preloadQueue.getPreloadItems();
				if (!preloadItems.isEmpty())
				{
					if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): Actually preloading this many items: " + preloadItems.size());
					
					// This setting controls only the per-item reports; the summary report after
					// the loop is sent either way.
					boolean sendPreloaderCompletionReport = NotificationSettings.getInstance().isPreloaderCompletionReportEnabled();
					if (sendPreloaderCompletionReport)
					{
						if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): preloader ON");
					} else {
						if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): preloader OFF");    							
					}

					// Items that fail but still have retries left fall into neither counter,
					// because the continue below skips the counting step.
					int itemsPreloaded = 0;
					int itemsFailedToPreload = 0;
					
					for (EpisodeDownload episode : preloadItems)
					{
						boolean success = false;
						// An item marked not to ping is not downloaded, but it is still reported
						// and counted as a success and then taken off the queue.
						if (!episode.shouldPing())
						{
							if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): this item is in the preloader but we're NOT pinging item id = " + episode.getId());
							if (sendPreloaderCompletionReport)
							{
								if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): but we're reporting that we DID ping item id = " + episode.getId());
								getApplicationContext();
								Intent preloadCompletionReport = new Intent(StitcherApp.getAppContext(), PostService.class);
								preloadCompletionReport.setAction("PRELOADED_FAVORITES");
								preloadCompletionReport.putExtra("episodeId", episode.getEpisodeId());
								preloadCompletionReport.putExtra("count", 1);
								preloadCompletionReport.putExtra("error", 0);
								StitcherApp.launchService(preloadCompletionReport);
							}
							success = true;
						} else {
							// Allows five tries per item. For example, an item at 4 attempts that
							// fails is set to 5 and stays queued; on the next run it takes the
							// else branch, is reported with error 1 and is removed.
							if (episode.getAttempts() < 5)
							{
								success = preloadUrl2(episode.getUrl(), episode.getPreloadSize());
								if (success)
								{
									if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): got item = " + episode.getId());
									if (sendPreloaderCompletionReport)
									{
										if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): sending completion report for success");
										Intent preloadCompletionReport = new Intent(StitcherApp.getAppContext(), PostService.class);
										preloadCompletionReport.setAction("PRELOADED_FAVORITES");
										preloadCompletionReport.putExtra("episodeId", episode.getEpisodeId());
										preloadCompletionReport.putExtra("count", 1);
										preloadCompletionReport.putExtra("error", 0);
										StitcherApp.launchService(preloadCompletionReport);
									}
								} else {
									if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): updating attempts for item id = " + episode.getId());
									preloadQueue.setPreloadAttempts(episode.getId(), episode.getAttempts() + 1);
									// stays queued for another attempt, counted neither way
									continue;
								}
								
							} else {
								// The retry limit is reached: no download is tried, and the item
								// falls through to be counted as failed and removed.
								if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): preload failed for item id =" + episode.getId());
								if (sendPreloaderCompletionReport)
								{
									if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): sending completion report for failure");
									Intent preloadCompletionReport = new Intent(StitcherApp.getAppContext(), PostService.class);
									preloadCompletionReport.setAction("PRELOADED_FAVORITES");
									preloadCompletionReport.putExtra("episodeId", episode.getEpisodeId());
									preloadCompletionReport.putExtra("count", 1);
									preloadCompletionReport.putExtra("error", 1);
									StitcherApp.launchService(preloadCompletionReport);
								}
							}
						}

						// Every item that reaches this point leaves the queue, whether it
						// succeeded or failed; only the outcome counter differs.
						if (success == true)
						{
							preloadQueue.removePreloadItem(episode.getId());
							itemsPreloaded++;
						} else {
							preloadQueue.removePreloadItem(episode.getId());
							itemsFailedToPreload++;
						}
					}
					
					if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadFavorites(): preloaded " + itemsPreloaded + " episodes");

					// The summary carries totals and no episodeId. With 3 successes and 1
					// exhausted item it sends count 3 and error 1.
					Intent preloadCompletionReportCount = new Intent(StitcherApp.getAppContext(), PostService.class);
					preloadCompletionReportCount.setAction("PRELOADED_FAVORITES");
					preloadCompletionReportCount.putExtra("count", itemsPreloaded);
					preloadCompletionReportCount.putExtra("error", itemsFailedToPreload);
					StitcherApp.launchService(preloadCompletionReportCount);
				}
				
				
			}
				
		}    	
    }

	private boolean preloadUrl2(String url, int preloadSizeKB)
	{
		InputStream is = null;
		HttpURLConnection connection = null;

		try
		{
			if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadUrl(): preloading address = " + url);
			// The buffer size sets the requested byte range. A negative size throws here, and the
			// catch below turns that into false.
			byte[] readBuffer = new byte[preloadSizeKB * 1024];
			URL urlLink = new URL(url);
			connection = (HttpURLConnection) urlLink.openConnection();
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setRequestProperty("User-Agent", "Stitcher/Android");
			// The range is inclusive, so 1 KB gives "bytes=0-1023" and asks for exactly the
			// buffer's length.
			connection.setRequestProperty("Range", "bytes=0-" + (readBuffer.length - 1));
			connection.connect();
			is = new BufferedInputStream(connection.getInputStream());
			// The input stream is opened before the status is checked. HttpURLConnection throws on
			// error statuses when the stream is opened, and those cases end in the catch block.
			int respCode = connection.getResponseCode();
			// Accepts a full response (200) or a partial one (206), since servers may ignore the
			// Range header.
			if (respCode == 200 || respCode == 206)
			{
				// One read is made and the bytes are thrown away; success depends only on the
				// status code and on the read not throwing.
				is.read(readBuffer);
				if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadUrl(): preloaded address = " + urlLink);
				return true;
			} else {
				if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD preloadUrl(): http ERROR = " + respCode);
			}
		}
		catch (Exception e)
		{
			StitcherLogger.e(TAG, "PRELOAD preloadUrl(): ERROR preloading content", e);
		}
		finally
		{
			// Runs on every path, including the early return true, so the stream and connection
			// are released however the method ends.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
					StitcherLogger.e(TAG, e);
				}

			}

			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return false;
	}
    
	//////////////////////////////////////////////////////////////////
	//
    // CALLBACKS
	//
	//////////////////////////////////////////////////////////////////
	
    @Override
    public void onCreate()
	{
        super.onCreate();
        // Both singletons are cached here because onHandleIntent and preloadFavorites2 use them
        // without null checks.
        preloadQueue = PlaylistStore.getInstance();
        accountManager = AccountManager.getInstance();
    }

    @Override
    public void onHandleIntent(Intent source)
	{
        // A null intent gives a null action, and the literal-first equals checks below then match
        // nothing.
        String action = source == null ? null : source.getAction();
        if (AppConfig.DEBUG) StitcherLogger.d(TAG, "Starting PreloaderService with action: " + action);

        // Only when a preload setting is chosen
        if ("PRELOAD_FAVORITES".equals(action))
        {
            // A preload setting of 0 turns off favorites preloading entirely.
            if (NotificationSettings.getInstance().getPreloadSetting() != 0)
            {
				long[] previousItemIds = source.getLongArrayExtra("offlineEpisodeIds");
                preloadFavorites2(previousItemIds);
            }
        }
        else if ("PRELOAD_CONTENT".equals(action))
		{
			String url = source.getStringExtra("url");
            // Defaults when extras are missing: size 1, episode id 0, ping true.
            int size = source.getIntExtra("size", 1);
            long episodeId = source.getLongExtra("episodeId", 0L);
            boolean sendPing = source.getBooleanExtra("ping", true);

            // A null or empty URL is ignored, without queuing or reporting.
            if (url != null && !url.equals(""))
			{
				// When preloading is not allowed now, the request goes to the queue with its ping
				// flag, and a later favorites run handles it.
				if (!accountManager.canPreloadNow())
				{
					// Queue for a later preload
					preloadQueue.addPreloadItem(url, size, episodeId, sendPing);
				}
				else
				{
					// Preload right away and report
					
					Intent preloadCompletionReport = new Intent(StitcherApp.getAppContext(), PostService.class);
					preloadCompletionReport.setAction("PRELOADED_FAVORITES");
					preloadCompletionReport.putExtra("count", 1);
					preloadCompletionReport.putExtra("episodeId", episodeId);

					if (sendPing)
					{
						if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD onHandleIntent(): preloading episode id = " + episodeId); 
						// An immediate preload always fetches 1 KB here; the size extra is used
						// only when the request is queued.
						boolean preloadSuccess = preloadUrl2(url, 1);
						if (preloadSuccess)
						{
							preloadCompletionReport.putExtra("error", 0);
							
						} else {
	            			preloadCompletionReport.putExtra("error", 1);
	            		}
					} else {
						if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD onHandleIntent(): NOT preloading episode id = " + episodeId); 
            			preloadCompletionReport.putExtra("error", 0);
					}
					
					// The report is filled in beforehand but sent only when completion reports are
					// turned on; otherwise nothing is posted for this episode.
					boolean sendPreloaderCompletionReport = NotificationSettings.getInstance().isPreloaderCompletionReportEnabled();
					if (AppConfig.DEBUG) StitcherLogger.d(TAG, "PRELOAD onHandleIntent(): preloaderCompletionReport = " + sendPreloaderCompletionReport); 
					
					if (sendPreloaderCompletionReport)
					{
						StitcherApp.launchService(preloadCompletionReport);
					}
				}
			}
        }
    }
}
