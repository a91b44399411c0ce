/*
 * Runnable that refreshes every cacheable playlist and station 13, collects each podcast's latest
 * episode id, and optionally starts an offline preload for those ids. It then launches
 * DownloadService with DOWNLOAD_EPISODES for listId. The finally block resets the caching flag on
 * AppState, so the reset happens on the early return and on an exception as well.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.support.v7.bw;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.app.StitcherApp;

import java.util.ArrayList;
import java.util.List;

class CacheAllLoader
  implements Runnable
{
  final LoaderService service;
  final boolean forceRefresh;
  final boolean preloadFavorites;
  final boolean loadDetails;
  final int requestCode;
  final long listId;
  
  CacheAllLoader(LoaderService service, boolean forceRefresh, boolean preloadFavorites, boolean loadDetails, int requestCode, long listId) {
    this.service = service;
    this.forceRefresh = forceRefresh;
    this.preloadFavorites = preloadFavorites;
    this.loadDetails = loadDetails;
    this.requestCode = requestCode;
    this.listId = listId;
  }
  
  public void run() {
    try {
      // Without forceRefresh, the work is skipped when auto-cache is off or there are no
      // favorites. In that case only a favorites preload may start, and only if
      // hasPreloadedFavorites is still false.
      if ((!this.forceRefresh) && ((!LoaderService.getAppState(service).isAutoCacheEnabled()) || (LoaderService.getDatabase(this.service).getFavoritesCount() == 0))) {
        if ((this.preloadFavorites) && (!LoaderService.getUserPreferences(this.service).hasPreloadedFavorites()))
          PreloaderService.PreloaderLauncher.startFavoritesPreload();
        return;
      }
      List<Long> newestEpisodeIds = new ArrayList<Long>();
      
      for (Playlist playlist : LoaderService.getDatabase(this.service).getPlaylists()) {
        if (playlist.shouldCache()) {
          // Playlists are fetched one after another through a bw request with the playlist and
          // requestCode. A failed playlist is skipped but still waits below.
          bw.a response = new bw(this.loadDetails).a(playlist, this.requestCode);
          if (LoaderService.isSuccess(this.service, response.a())) {
            LoaderService.saveStation(this.service, response);
            if (playlist.shouldCache()) {
              for (Podcast podcast : response.b.getPodcasts()) {
                Episode latestEpisode = podcast.getLatestEpisode();
                if (latestEpisode != null) {
                  newestEpisodeIds.add(Long.valueOf(latestEpisode.getId()));
                }
              }
            }
          }
          try {
            // A 1234 ms pause follows each cacheable playlist whether its load succeeded or not,
            // spacing the requests out.
            Thread.sleep(1234L);
          } catch (Exception ex) {
            // an interrupted pause does not stop the remaining playlists
          }
        }
      }
      
      // Station 13 with list 0 is handled apart from the playlists and saved through
      // saveListenLater. Its episodes are not added to the preload ids.
      Station stubFavorites = LoaderService.getDatabase(this.service).getStation(13L, 0L);
      if (stubFavorites.shouldCache()) {
        bw.a response = new bw(this.loadDetails).a(stubFavorites, this.requestCode);
        if (LoaderService.isSuccess(this.service, response.a())) {
          LoaderService.saveListenLater(this.service, response);
        }
      }
      
      if (this.preloadFavorites) {
        // The boxed list becomes a long[] for the preload call; when no playlist succeeded, the
        // array is empty.
        long[] episodeIds = new long[newestEpisodeIds.size()];
        for (int i = 0; i < episodeIds.length; i++) {
          episodeIds[i] = newestEpisodeIds.get(i).longValue();
        }
        PreloaderService.PreloaderLauncher.startOfflineFavoritesPreload(episodeIds);
      }
      
      Intent downloadIntent = new Intent(StitcherApp.getAppContext(), DownloadService.class);
      downloadIntent.setAction("DOWNLOAD_EPISODES");
      downloadIntent.putExtra("listId", this.listId);
      StitcherApp.launchService(downloadIntent);
    } finally {
      LoaderService.getAppState(this.service).setCaching(false);
    }
  }
}
