/*
 * Turns the app's local playback, download, network and error broadcasts into changes on the
 * car-mode activity's state and screen. onReceive switches on the action string. Progress and
 * status actions update the nowPlaying intent or playbackStatus and call the matching
 * screenUpdater refresh. Playback lifecycle actions go through updateNowPlaying. Each error action
 * falls into the default branch. registerLocalReceiver builds the filter of handled actions, so a
 * case added to onReceive must also be added there. Some branches broadcast SKIP or
 * LOGIN_REQUIRED, which are in that filter too.
 */
package com.pelvarel.automotive;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.cr;
import android.text.TextUtils;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.R;

class AutomotiveActivityCarMode$1
extends StitcherBroadcastReceiver {
    /**
     * Outer activity whose fields (loading, nowPlaying, playbackStatus, loginRequested and others)
     * the branches below read and write.
     */
    final AutomotiveActivityCarMode carMode;

    /**
     * The name goes to the base receiver, and the activity reference is kept for every later
     * callback.
     */
    AutomotiveActivityCarMode$1(AutomotiveActivityCarMode automotiveActivityCarMode, String name) {
        super(name);
        this.carMode = automotiveActivityCarMode;
    }

    /**
     * Dispatches on the action alone and reads extras per branch; a missing int or long extra
     * reads as 0 and a missing boolean as false.
     */
    public void onReceive(String action, Intent intent) {
        switch (action) {
            case "TIME_UPDATE": {
                // Progress updates are dropped while the activity is loading, so the position
                // isn't changed during loading.
                if (this.carMode.loading) break;
                // The position is stored on nowPlaying under offset; an intent without time stores
                // 0.
                this.carMode.nowPlaying.putExtra("offset", intent.getIntExtra("time", 0));
                this.carMode.screenUpdater.refreshProgress();
                break;
            }
            case "BUFFER_UPDATE": {
                if (this.carMode.loading) break;
                this.carMode.nowPlaying.putExtra("percent", intent.getIntExtra("percent", 0));
                this.carMode.screenUpdater.refreshProgress();
                break;
            }
            case "PLAYBACK_STATUS": {
                // Class.cast passes a null status through and throws ClassCastException for any
                // other serializable type; the intent must carry extras. Only the playback-state
                // part of the screen is refreshed.
                this.carMode.playbackStatus = (PlaybackService.PlaybackStatus2)PlaybackService.PlaybackStatus2.class.cast(intent.getExtras().getSerializable("playbackStatus"));
                this.carMode.screenUpdater.refreshPlaybackState();
                break;
            }
            case "PLAYBACK_LOADING": {
                // The first argument is the loading flag passed to updateNowPlaying: true here,
                // with the status taken from the intent.
                this.carMode.updateNowPlaying(true, this.carMode.createNowPlayingInfo(intent), (PlaybackService.PlaybackStatus2)PlaybackService.PlaybackStatus2.class.cast(intent.getExtras().getSerializable("playbackStatus")));
                this.carMode.screenUpdater.refresh();
                break;
            }
            case "PLAYBACK_STARTED": {
                // Loading is cleared, and the status is set to PLAYING instead of being read from
                // the intent.
                this.carMode.updateNowPlaying(false, this.carMode.createNowPlayingInfo(intent), PlaybackService.PlaybackStatus2.PLAYING);
                this.carMode.screenUpdater.refresh();
                // After the refresh, asks for full now-playing info by broadcasting
                // GET_NOW_PLAYING_INFO.
                StitcherApp.sendLocalBroadcast(new Intent("GET_NOW_PLAYING_INFO"));
                // Each PLAYBACK_STARTED that arrives while autoSkip is set posts one delayed SKIP
                // runnable on the activity's handler.
                if (!this.carMode.autoSkip) break;
                // skip to the next item ten seconds after playback started
                this.carMode.handler.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        StitcherApp.sendLocalBroadcast(new Intent("SKIP"));
                    }
                }, 10000);
                break;
            }
            case "NOW_PLAYING_INFO": {
                // isLoginRequired is read once and used both for the loading flag and for the
                // login request below.
                boolean loggedIn = !this.carMode.account.isLoginRequired();
                AutomotiveActivityCarMode automotiveActivityCarMode = this.carMode;
                // Loading is shown only for a logged-in user; for example, loading true with login
                // required gives false.
                boolean showLoading = this.carMode.loading && loggedIn;
                automotiveActivityCarMode.updateNowPlaying(showLoading, this.carMode.createNowPlayingInfo(intent), (PlaybackService.PlaybackStatus2)PlaybackService.PlaybackStatus2.class.cast(intent.getExtras().getSerializable("playbackStatus")));
                this.carMode.screenUpdater.refresh();
                // Selects the list row for nowPlaying's episodeId, read after updateNowPlaying and
                // the refresh, or 0 if absent.
                this.carMode.episodeList.selectEpisode(this.carMode.nowPlaying.getLongExtra("episodeId", 0), false);
                // loginRequested is set before the broadcast, so later NOW_PLAYING_INFO intents
                // don't send LOGIN_REQUIRED again while the flag stays true.
                if (!this.carMode.loginRequested && !loggedIn) {
                    this.carMode.loginRequested = true;
                    StitcherApp.sendLocalBroadcast(new Intent("LOGIN_REQUIRED"));
                }
                // The protocol check is requested only when the protocol is connected and the
                // network is available.
                if (!this.carMode.connectionState.isProtocolConnected() || !this.carMode.connectionState.isNetworkAvailable()) break;
                if (AppConfig.debugMySpin) {
                    StitcherLogger.d(AutomotiveActivityCarMode.getLogTag(), "mySPIN onConnectionStateChanged(connected + network available): sending CHECK_PROTOCOL_CONNECTION");
                }
                // The pending flag is cleared before the check goes out.
                this.carMode.connectionState.setProtocolCheckPending(false);
                LoaderService.ProtocolLoader.checkProtocolConnection(this.carMode.connectionState.getProtocol());
                break;
            }
            case "PLAYBACK_STOPPED": {
                // Keeps the current nowPlaying and loading flag and only switches the status to
                // PAUSED, which is why just the playback state is refreshed.
                this.carMode.updateNowPlaying(this.carMode.loading, this.carMode.nowPlaying, PlaybackService.PlaybackStatus2.PAUSED);
                this.carMode.screenUpdater.refreshPlaybackState();
                break;
            }
            case "END_OF_PLAYLIST": {
                // Clears the now-playing info with NO_FEED_LOADED, then passes episode id 0 to the
                // list, the same value a missing episodeId reads as.
                this.carMode.updateNowPlaying(false, null, PlaybackService.PlaybackStatus2.NO_FEED_LOADED);
                this.carMode.screenUpdater.refresh();
                this.carMode.episodeList.selectEpisode(0, false);
                break;
            }
            case "DOWNLOAD_STARTED": 
            case "DOWNLOAD_STOPPED": 
            case "DOWNLOAD_UPDATED": {
                // All three download actions share this one handler.
                this.carMode.refreshDownloads();
                break;
            }
            case "SKIP": {
                // A skip marks the current item as loading and paused and leaves the info itself
                // unchanged.
                this.carMode.updateNowPlaying(true, this.carMode.nowPlaying, PlaybackService.PlaybackStatus2.PAUSED);
                this.carMode.screenUpdater.refresh();
                break;
            }
            case "PLAY_FRONT_PAGE_ITEMS": {
                // Passes true here; the default error branch passes false.
                this.carMode.showFrontPage(true);
                break;
            }
            case "TOGGLE_FAVORITE": {
                // feedId defaults to 0. A missing podcast, or one whose id is 0, skips the toggle
                // and the message.
                Podcast podcast = this.carMode.podcastRepository.getPodcast(this.carMode.nowPlaying.getLongExtra("feedId", 0));
                if (podcast != null && podcast.getPodcastId() != 0) {
                    this.carMode.podcastRepository.toggleFavorite(podcast, this.carMode.nowPlaying.getLongExtra("episodeId", 0));
                    // isFavorite and the message text both come from podcast.isExpanded(), read
                    // after toggleFavorite; for example, true gives "Favorite Added". The message
                    // is shown with the feed name and 3000.
                    this.carMode.nowPlaying.putExtra("isFavorite", podcast.isExpanded());
                    AutomotiveActivityCarMode automotiveActivityCarMode = this.carMode;
                    AutomotiveActivityCarMode$MessageLevel messageLevel = AutomotiveActivityCarMode$MessageLevel.MESSAGE;
                    String message = podcast.isExpanded() ? "Favorite Added" : "Favorite Removed";
                    automotiveActivityCarMode.showTimedMessage(messageLevel, message, this.carMode.nowPlaying.getStringExtra("feedName"), null, 3000);
                }
                // Runs whether or not a toggle happened.
                this.carMode.screenUpdater.refreshFavorite();
                break;
            }
            case "CLOSE_CAR_MODE_SCREEN": {
                this.carMode.saveNowPlaying(false, null);
                this.carMode.finish();
                break;
            }
            case "START_PLAYBACK_FOR_PROTOCOL": {
                // The guards run in order: login required, excluded head unit, then a busy player.
                // Each one ends the branch without starting playback.
                if (this.carMode.account.isLoginRequired()) break;
                String headUnit = intent.getStringExtra("HEAD_UNIT");
                // equalsIgnoreCase is called on the constant, so a missing HEAD_UNIT extra (null)
                // doesn't end the branch here.
                if ("Android".equalsIgnoreCase(headUnit) || "sync".equalsIgnoreCase(headUnit)) break;
                if (cr.a().d()) {
                    // This load is requested before the busy check, so it also runs while
                    // something is loading or playing.
                    LoaderService.ProtocolLoader.loadFavoriteStations(true);
                }
                if (this.carMode.loading || PlaybackService.PlaybackStatus2.LOADING.equals(this.carMode.playbackStatus) || PlaybackService.PlaybackStatus2.PLAYING.equals(this.carMode.playbackStatus)) break;
                // For example, playStation true with no stationId extra calls playStation(0, 0).
                if (intent.getBooleanExtra("playStation", false)) {
                    long stationId = intent.getLongExtra("stationId", 0);
                    if (AppConfig.debugPlayback) {
                        StitcherLogger.d(AutomotiveActivityCarMode.getLogTag(), "playStation is true! Load and play stationId: " + stationId);
                    }
                    this.carMode.playStation(stationId, 0);
                    break;
                }
                if (PlaybackService.PlaybackStatus2.NO_FEED_LOADED.equals(this.carMode.playbackStatus)) {
                    if (AppConfig.debugPlayback) {
                        StitcherLogger.d(AutomotiveActivityCarMode.getLogTag(), "playStation is false! Load and play favorites");
                    }
                    // With nothing loaded, plays station 1, passing the id that
                    // getLastEpisodeId(1) returns.
                    this.carMode.playStation(1, this.carMode.podcastRepository.getLastEpisodeId(1));
                    break;
                }
                if (AppConfig.debugPlayback) {
                    StitcherLogger.d(AutomotiveActivityCarMode.getLogTag(), "playStation is false! play feed currently loaded");
                }
                // Any other status, such as PAUSED, resumes the loaded feed through a PLAY
                // broadcast.
                StitcherApp.sendLocalBroadcast(new Intent("PLAY"));
                break;
            }
            case "NETWORK_CONNECTED": 
            case "NETWORK_DISCONNECTED": {
                // Both actions recompute network state and redraw; which of them arrived isn't
                // passed on.
                this.carMode.updateNetworkState();
                this.carMode.screenUpdater.refresh();
                break;
            }
            case "SLOW_NETWORK": {
                // A warning with no timeout, with its title and text taken from string resources.
                this.carMode.showMessage(AutomotiveActivityCarMode$MessageLevel.WARNING, this.carMode.getString(R.string.car_title_slow_network), this.carMode.getString(R.string.car_msg_slow_network), null);
                break;
            }
            default: {
                // Reached by the ten error actions in the filter. Each first calls
                // showFrontPage(false), where PLAY_FRONT_PAGE_ITEMS passes true, and redraws; the
                // inner switch then picks the message.
                this.carMode.showFrontPage(false);
                this.carMode.screenUpdater.refresh();
                if (AppConfig.debugPlayback) {
                    StitcherLogger.d(AutomotiveActivityCarMode.getLogTag(), "updateError(): ERROR = " + UrlUtils.bundleToString(intent));
                }
                switch (action) {
                    case "UNAVAILABLE_OFFLINE": {
                        this.carMode.showMessage(AutomotiveActivityCarMode$MessageLevel.MESSAGE, this.carMode.getString(R.string.car_title_unavailable_offline), this.carMode.getString(R.string.car_msg_unavailable_offline), null);
                        break;
                    }
                    case "PLAYBACK_SOURCE_ERROR": {
                        this.carMode.showMessage(AutomotiveActivityCarMode$MessageLevel.ERROR, this.carMode.getString(R.string.car_title_playback_error), this.carMode.getString(R.string.car_msg_playback_error), null);
                        break;
                    }
                    case "NO_NETWORK": {
                        this.carMode.showMessage(AutomotiveActivityCarMode$MessageLevel.WARNING, this.carMode.getString(R.string.car_title_no_network), this.carMode.getString(R.string.car_msg_no_network), null);
                        break;
                    }
                    case "MAINTENANCE": {
                        // The extra's text is used when present; null or empty falls back to the
                        // resource message.
                        String errorMessage = intent.getStringExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE");
                        AutomotiveActivityCarMode automotiveActivityCarMode = this.carMode;
                        AutomotiveActivityCarMode$MessageLevel messageLevel = AutomotiveActivityCarMode$MessageLevel.WARNING;
                        String title = this.carMode.getString(R.string.car_title_maintenance);
                        if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = this.carMode.getString(R.string.car_msg_maintenance);
                        }
                        automotiveActivityCarMode.showMessage(messageLevel, title, errorMessage, null);
                        break;
                    }
                    case "NO_USER_ERROR": 
                    case "LOGIN_REQUIRED": {
                        // Both login actions share one timed error message, passing "" and -1
                        // where TOGGLE_FAVORITE passes null and 3000.
                        this.carMode.showTimedMessage(AutomotiveActivityCarMode$MessageLevel.ERROR, this.carMode.getString(R.string.car_title_login_required), this.carMode.getString(R.string.car_msg_login_required), "", -1);
                        break;
                    }
                    case "NO_USER_FOR_PW_RESET_ERROR": {
                        this.carMode.showMessage(AutomotiveActivityCarMode$MessageLevel.ERROR, this.carMode.getString(R.string.car_title_no_user), this.carMode.getString(R.string.car_msg_no_user), null);
                        break;
                    }
                    case "VERSION_ERROR": {
                        this.carMode.showMessage(AutomotiveActivityCarMode$MessageLevel.ERROR, this.carMode.getString(R.string.car_title_version), this.carMode.getString(R.string.car_msg_version), null);
                        break;
                    }
                    case "GENERIC_ERROR": {
                        this.carMode.showMessage(AutomotiveActivityCarMode$MessageLevel.ERROR, this.carMode.getString(R.string.car_title_generic_error), this.carMode.getString(R.string.car_msg_generic_error), null);
                        break;
                    }
                    case "USER_ALREADY_EXISTS_ERROR": {
                        this.carMode.showMessage(AutomotiveActivityCarMode$MessageLevel.ERROR, this.carMode.getString(R.string.car_title_user_exists), this.carMode.getString(R.string.car_msg_user_exists), null);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void registerLocalReceiver() {
        // Lists every action the outer cases handle plus the ten error actions of the default
        // branch; an action left out here never reaches onReceive through this filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TIME_UPDATE");
        intentFilter.addAction("BUFFER_UPDATE");
        intentFilter.addAction("PLAYBACK_STATUS");
        intentFilter.addAction("PLAYBACK_LOADING");
        intentFilter.addAction("PLAYBACK_STARTED");
        intentFilter.addAction("NOW_PLAYING_INFO");
        intentFilter.addAction("PLAYBACK_STOPPED");
        intentFilter.addAction("END_OF_PLAYLIST");
        intentFilter.addAction("DOWNLOAD_STARTED");
        intentFilter.addAction("DOWNLOAD_UPDATED");
        intentFilter.addAction("DOWNLOAD_STOPPED");
        intentFilter.addAction("SKIP");
        intentFilter.addAction("PLAY_FRONT_PAGE_ITEMS");
        intentFilter.addAction("TOGGLE_FAVORITE");
        intentFilter.addAction("CLOSE_CAR_MODE_SCREEN");
        intentFilter.addAction("START_PLAYBACK_FOR_PROTOCOL");
        intentFilter.addAction("NETWORK_CONNECTED");
        intentFilter.addAction("NETWORK_DISCONNECTED");
        intentFilter.addAction("SLOW_NETWORK");
        intentFilter.addAction("UNAVAILABLE_OFFLINE");
        intentFilter.addAction("PLAYBACK_SOURCE_ERROR");
        intentFilter.addAction("NO_NETWORK");
        intentFilter.addAction("MAINTENANCE");
        intentFilter.addAction("NO_USER_ERROR");
        intentFilter.addAction("LOGIN_REQUIRED");
        intentFilter.addAction("USER_ALREADY_EXISTS_ERROR");
        intentFilter.addAction("NO_USER_FOR_PW_RESET_ERROR");
        intentFilter.addAction("VERSION_ERROR");
        intentFilter.addAction("GENERIC_ERROR");
        // Hands the filter to the base class's registerLocalReceiver(IntentFilter) overload.
        this.registerLocalReceiver(intentFilter);
    }

}
