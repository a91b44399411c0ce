package com.pelvarel.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.cr;
import android.support.v7.cu;
import android.support.v7.do_;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.AudioPlayer;
import com.pelvarel.app.PlayerActivity;
import com.pelvarel.app.PlayerControl;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.automotive.AutomotiveActivityCarMode;
import com.pelvarel.automotive.AutomotiveActivityLockoutMode;
import com.pelvarel.cast.CastManager;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * All playback state lives in static fields, so it is shared by every instance of this service.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener, ImageLoader.ImageListener, PlayerControl.PlayerListener {
    private static PlayerState sPlayerState = PlayerState.IDLE;
    private static Episode sCurrentEpisode;
    private static Notification sNotification;
    private static int sPlaylistIndex;
    private static do_ sMessageHandler;

    private static boolean sIsNotificationEnabled;
    private static boolean sIsForegroundService;

    private static final String TAG = PlaybackService.class.getSimpleName();

    private static long sStationId;
    private static long sListId;

    private static int sRandomId = new Random().nextInt();
    private static PlayerControl sMediaPlayer = null;
    private static boolean sIsStartPending;
    private static AudioManager sAudioManager = null;
    private static RemoteControlClient sRemoteControlClient = null;
    private static WifiManager.WifiLock sWifiLock = null;
    private static NotificationManager sNotificationManager = null;
    private static cu sBufferHelper = null;
    private static cr sAppSettings = null;
    private static ImageLoader sImageLoader = null;
    private static Episode sNextEpisode;
    private static Episode sPreviousEpisode;
    private static float sPlaybackRate;
    private static int sBufferingPercent;
    private static int sVolumeReduction;
    private static boolean sChangingTracks;
    private static int sBookmarkPosition;

    private static boolean sAutoStartPlayback;

    private static MediaSession sMediaSession = null;
    private static boolean sHasAudioFocus = true;

    private static ComponentName sMediaButtonComponent = null;

    private static boolean sIsBuffering;
    private static boolean sCurrentEpisodeIsCached;
    private static int sCurrentEpisodeRetries;
    private static boolean sLoadAndPlayPending;
    private static PlaylistStore sConnectivityChecker = null;
    private static int sLiveTimeSeconds;
    private static int sLastRealTimePosition;
    private static int sLastWatchdogBufferingPercent;

    private static PlaybackService instance;

    private static boolean sIsAuthPrompted;

    private static boolean sArtworkPending = false;

    private static CastManager sCastManager;

    public static enum PlaybackStatus2 {
        PLAYING, PAUSED, NO_FEED_LOADED, LOADING
    }

    public static enum PlayerState {IDLE, INITIALIZED, LOADING, LOADER, LOADED, STARTED, PAUSED, STOPPED, ERROR, FINISHED}

    private Notification buildNotification() {
        boolean isBuffering = isSeekingOrLoading();
        boolean isPlaying = isStartedWithEpisode();

        if (AppConfig.DEBUG)
            StitcherLogger.d(TAG, "*** getNotification(): isBuffering = " + isBuffering + " : isPlaying = " + isPlaying);

        // Without a current episode there is nothing to show, and null is returned. Callers must
        // handle null.
        if (sCurrentEpisode == null)
            return null;

        Class playerActivityClass = PlayerActivity.class;
        // The settings select a car-mode or lockout activity in place of the normal player. Either
        // way the back stack is built from PlayerActivity's parents.
        if (sAppSettings.W()) {
            playerActivityClass = AutomotiveActivityCarMode.class;
        } else if (sAppSettings.ab()) {
            playerActivityClass = AutomotiveActivityLockoutMode.class;
        }

        Intent intent = new Intent(this, playerActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // pass along the current content
        intent.putExtra("playlistIndex", sPlaylistIndex);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(PlayerActivity.class);

        stackBuilder.addNextIntent(intent);

        CharSequence content = UrlUtils.fromHtmlString(sCurrentEpisode.getSortTitle());
        String imageUrl = sCurrentEpisode.getAltFile();
        Bitmap art = sCurrentEpisode.getBitmap();
        // Artwork is fetched only when the episode has no bitmap and no earlier fetch is still
        // outstanding. An empty URL falls back to the bundled large icon.
        if (art == null && !sArtworkPending)
            if (TextUtils.isEmpty(imageUrl)) {
                art = BitmapFactory.decodeResource(this.getResources(), R.drawable.dummy_app_icon_large);
            } else {
                // This service is the ImageListener. A null result means the image is not ready
                // yet, so the pending flag stops repeat requests and the logo is left empty for
                // this build.
                art = sImageLoader.get(imageUrl, this).getBitmap();
                if (art == null) {
                    sArtworkPending = true;
                } else {
                    sArtworkPending = false;
                    // The notification gets its own immutable ARGB_8888 copy rather than the
                    // bitmap instance held by the loader.
                    art = art.copy(Bitmap.Config.ARGB_8888, false);
                }
            }

        // FLAG_CANCEL_CURRENT replaces the previous intent on each rebuild, so the playlistIndex
        // extra is always current. The broadcasts can all share request code 0 because each one
        // has a distinct action.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent back30 = new Intent("THIRTY_BACK");
        PendingIntent back30Intent = PendingIntent.getBroadcast(this, 0, back30, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent see = new Intent("PLAY_PAUSE_TOGGLE");
        PendingIntent seeIntent = PendingIntent.getBroadcast(this, 0, see, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent stop = new Intent("STOP");
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, stop, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent skip = new Intent("SKIP");
        PendingIntent skipIntent = PendingIntent.getBroadcast(this, 0, skip, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent cloze = new Intent("CLOZE_NOTIFICATION").putExtra("fromNotification", true);
        PendingIntent clozeDeleteIntent = PendingIntent.getBroadcast(this, 0, cloze, PendingIntent.FLAG_ONE_SHOT);

        PendingIntent istAssistantDeleteIntent = PendingIntent.getBroadcast(this, 0, cloze, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setOngoing(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        RemoteViews rv;
        RemoteViews rvExpanded;

        // Errored episodes get a stop/play button with no skip controls, and show the description
        // as the title. Normal episodes get pause/play plus back-30 and forward controls.
        if (sCurrentEpisode.hasError()) {
            rv = new RemoteViews(this.getPackageName(), R.layout.notification_podcast_error_collapsed);
            rvExpanded = new RemoteViews(this.getPackageName(), R.layout.notification_podcast_error_expanded);
            rv.setOnClickPendingIntent(R.id.imgPlayButton, isPlaying ? stopIntent : seeIntent);
            rvExpanded.setOnClickPendingIntent(R.id.imgPlayButton, isPlaying ? stopIntent : seeIntent);
            rv.setImageViewResource(R.id.imgPlayButton, isPlaying ? R.drawable.ic_stop_white_48dp : R.drawable.ic_play_arrow_white_48dp);
            rvExpanded.setImageViewResource(R.id.imgPlayButton, isPlaying ? R.drawable.ic_stop_white_48dp : R.drawable.ic_play_arrow_white_48dp);
            // While seeking or loading, the play button is hidden and imgOther is shown in its
            // place.
            rv.setViewVisibility(R.id.imgPlayButton, isBuffering ? View.GONE : View.VISIBLE);
            rvExpanded.setViewVisibility(R.id.imgPlayButton, isBuffering ? View.GONE : View.VISIBLE);
            rv.setViewVisibility(R.id.imgOther, isBuffering ? View.VISIBLE : View.GONE);
            rvExpanded.setViewVisibility(R.id.imgOther, isBuffering ? View.VISIBLE : View.GONE);
            CharSequence title = UrlUtils.fromHtmlString(sCurrentEpisode.getDescription());
            rv.setTextViewText(R.id.txtPodTitle, title);
            rvExpanded.setTextViewText(R.id.txtPodTitle, title);
        } else {
            rv = new RemoteViews(this.getPackageName(), R.layout.notification_podcast_collapsed);
            rvExpanded = new RemoteViews(this.getPackageName(), R.layout.notification_podcast_expanded);
            rvExpanded.setOnClickPendingIntent(R.id.imgBack30, back30Intent);
            rv.setOnClickPendingIntent(R.id.imgPlayButton, seeIntent);
            rvExpanded.setOnClickPendingIntent(R.id.imgPlayButton, seeIntent);
            rv.setImageViewResource(R.id.imgPlayButton, isPlaying ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp);
            rvExpanded.setImageViewResource(R.id.imgPlayButton, isPlaying ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp);
            rv.setViewVisibility(R.id.imgPlayButton, isBuffering ? View.GONE : View.VISIBLE);
            rvExpanded.setViewVisibility(R.id.imgPlayButton, isBuffering ? View.GONE : View.VISIBLE);
            rv.setViewVisibility(R.id.imgOther, isBuffering ? View.VISIBLE : View.GONE);
            rvExpanded.setViewVisibility(R.id.imgOther, isBuffering ? View.VISIBLE : View.GONE);
            rv.setOnClickPendingIntent(R.id.imgForward30, skipIntent);
            rvExpanded.setOnClickPendingIntent(R.id.imgForward30, skipIntent);
            CharSequence title = UrlUtils.fromHtmlString(sCurrentEpisode.getTitle());
            rv.setTextViewText(R.id.txtPodTitle, title);
            rvExpanded.setTextViewText(R.id.txtPodTitle, title);
        }

        // The bar is scaled to 100, so a sBufferingPercent of 42 fills 42%. At 100 it becomes
        // INVISIBLE, which keeps its layout space.
        if (sBufferingPercent < 100) {
            rv.setProgressBar(R.id.NotifProgressBar, 100, sBufferingPercent, false);
            rvExpanded.setProgressBar(R.id.NotifProgressBar, 100, sBufferingPercent, false);
            rv.setViewVisibility(R.id.NotifProgressBar, View.VISIBLE);
            rvExpanded.setViewVisibility(R.id.NotifProgressBar, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.NotifProgressBar, View.INVISIBLE);
            rvExpanded.setViewVisibility(R.id.NotifProgressBar, View.INVISIBLE);
        }

        rv.setTextViewText(R.id.txtStationName, content);
        rvExpanded.setTextViewText(R.id.txtStationName, content);

        rv.setImageViewBitmap(R.id.imgLogo, art);
        rvExpanded.setImageViewBitmap(R.id.imgLogo, art);

        rv.setOnClickPendingIntent(R.id.imgClozeButton, clozeDeleteIntent);
        rvExpanded.setOnClickPendingIntent(R.id.imgClozeButton, clozeDeleteIntent);

        rv.setOnClickPendingIntent(R.id.slidingtabs, resultPendingIntent);
        rvExpanded.setOnClickPendingIntent(R.id.slidingtabs, resultPendingIntent);

        notificationBuilder.setContent(rv);
        notificationBuilder.setDeleteIntent(istAssistantDeleteIntent);

        notificationBuilder.setTicker(content);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setWhen(0);

        Notification ntf = notificationBuilder.build();
        // The builder only receives the collapsed view. The expanded view is attached after
        // build().
        ntf.bigContentView = rvExpanded;
        return ntf;
    }

    private void updateNotification2() {
        final boolean isBackground = StitcherApp.isInBackground();
        final boolean isRestricted = sAppSettings.Z();
        if (AppConfig.DEBUG)
            StitcherLogger.d(TAG, "*** updateNotification(): sPlayerState = " + sPlayerState + " : isNotificationEnabled = " + sIsNotificationEnabled + " : sIsForegroundService = " + sIsForegroundService + " : isBackground = " + isBackground + " : isRestricted = " + isRestricted);
        // Notifications are shown only when enabled and when the app is in the background or
        // sAppSettings.Z() is true. Otherwise the current notification is left as it is.
        if (sIsNotificationEnabled && (isBackground || isRestricted)) {
            // While casting remotely the notification is removed, and notifications are disabled.
            // Later calls then do nothing until the flag is set again.
            if (CastManager.isRemote()) {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(TAG, "*** updateNotification(): SUPPRESSING notification because CastHelper.isRemote()");
                if (sIsForegroundService) {
                    sIsForegroundService = false;
                    // stopForeground(true) also removes the notification, so cancel is needed only
                    // when the service was not in the foreground.
                    stopForeground(true);
                } else {
                    sNotificationManager.cancel(AppConfig.NOTIFICATION_ID);
                }
                sNotification = null;
                sIsNotificationEnabled = false;
            } else {
                sNotification = buildNotification();
                if (sNotification != null) {
                    // if we're already in foreground mode then update the notification
                    if (sIsForegroundService) {
                        if (AppConfig.DEBUG)
                            StitcherLogger.d(TAG, "*** updateNotification(): FOREGROUND MODE update existing notification");
                        sNotificationManager.notify(AppConfig.NOTIFICATION_ID, sNotification);
                    } else {
                        if (AppConfig.DEBUG)
                            StitcherLogger.d(TAG, "*** updateNotification(): BACKGROUND MODE starting foreground mode with notification");
                        sIsForegroundService = true;
                        startForeground(AppConfig.NOTIFICATION_ID, sNotification);
                    }
                }
            }
        }
    }

    private void updateMediaSessionMetadata() {
        final boolean isPlaying = isStartedWithEpisode();
        final boolean isFocused = sHasAudioFocus && sAppSettings.U();
        // Without an episode, or without audio focus plus sAppSettings.U(), all metadata is
        // blanked and the state is reported as stopped.
        final boolean isUnknown = sCurrentEpisode == null || !isFocused;
        if (AppConfig.DEBUG)
            StitcherLogger.d(TAG, "*** updateMediaSessionMetaData(): isPlaying = " + isPlaying + " : isFocused = " + isFocused + " : isUnknown = " + isUnknown);
        final String imageUrl = isUnknown ? null : sCurrentEpisode.getAltFile();
        Bitmap art = isUnknown ? null : sCurrentEpisode.getBitmap();
        // Here artwork is requested only while playing.
        if (art == null && !sArtworkPending && !TextUtils.isEmpty(imageUrl) && isPlaying) {
            art = sImageLoader.get(imageUrl, this).getBitmap();
            if (art == null) {
                sArtworkPending = true;
            } else {
                art = art.copy(Bitmap.Config.ARGB_8888, false);
            }
        }
        final long position = isUnknown ? 0 : 1;
        final long number = isUnknown ? 0 : sPlaylistIndex;
        // The episode value is treated as seconds, so 1800 becomes 1,800,000 ms.
        final long duration = isUnknown ? 0 : TimeUnit.MILLISECONDS.convert(sCurrentEpisode.getStatusCode(), TimeUnit.SECONDS);
        final CharSequence artist = isUnknown || sCurrentEpisode.isDeleted() || sCurrentEpisode.hasError() ? "" : UrlUtils.fromHtmlString(sCurrentEpisode.getRelativeDate()).toString();
        // Deleted episodes are titled "Advertisement". Errored ones use their description as the
        // title and get an empty artist.
        final CharSequence title = isUnknown ? "" : sCurrentEpisode.isDeleted() ? "Advertisement" : UrlUtils.fromHtmlString(sCurrentEpisode.hasError() ? sCurrentEpisode.getDescription() : sCurrentEpisode.getTitle()).toString();
        final CharSequence album = isUnknown ? "" : UrlUtils.fromHtmlString(sCurrentEpisode.getSortTitle()).toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setMediaButtonEventReceiver2(isFocused);
            sMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            final Intent pi = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(sMediaButtonComponent);
            final PendingIntent pe = PendingIntent.getBroadcast(StitcherApp.getContext(), 0, pi, 0);
            sMediaSession.setMediaButtonReceiver(pe);
            final MediaMetadata.Builder builder = new MediaMetadata.Builder();
            builder.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, number);
            builder.putLong(MediaMetadata.METADATA_KEY_DISC_NUMBER, position);
            builder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
            // These casts hold because every value is either "" or the result of toString().
            builder.putString(MediaMetadata.METADATA_KEY_TITLE, (String) title);
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM, (String) album);
            builder.putString(MediaMetadata.METADATA_KEY_ARTIST, (String) artist);
            if (art != null) {
                builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
            }
            sMediaSession.setMetadata(builder.build());
            final PlaybackState.Builder sb = new PlaybackState.Builder();
            sb.setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_STOP);
            // Unknown or errored episodes report STOPPED rather than PAUSED.
            if (isUnknown || sCurrentEpisode.hasError()) {
                // The position is stored in seconds and converted here, so 95 becomes 95,000 ms.
                // Speed is 1.0 while playing and 0 otherwise.
                sb.setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_STOPPED, TimeUnit.MILLISECONDS.convert(sLastRealTimePosition, TimeUnit.SECONDS), isPlaying ? 1.0f : 0.0f);
            } else {
                sb.setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, TimeUnit.MILLISECONDS.convert(sLastRealTimePosition, TimeUnit.SECONDS), isPlaying ? 1.0f : 0.0f);
            }
            sMediaSession.setPlaybackState(sb.build());
        } else {
            // The client is rebuilt on every update. The old one is unregistered first, so only
            // one is registered at a time.
            if (sRemoteControlClient != null) {
                sAudioManager.unregisterRemoteControlClient(sRemoteControlClient);
                sRemoteControlClient = null;
            }
            final Intent pi = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(sMediaButtonComponent);
            final PendingIntent pe = PendingIntent.getBroadcast(StitcherApp.getContext(), 0, pi, 0);
            sRemoteControlClient = new RemoteControlClient(pe);
            sAudioManager.registerRemoteControlClient(sRemoteControlClient);
            // set the media button state
            if (isUnknown || sCurrentEpisode.hasError()) {
                sRemoteControlClient.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_STOPPED);
                sRemoteControlClient.setTransportControlFlags(isPlaying ? RemoteControlClient.FLAG_KEY_MEDIA_STOP : RemoteControlClient.FLAG_KEY_MEDIA_PLAY);
            } else {
                sRemoteControlClient.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                sRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            }
            final RemoteControlClient.MetadataEditor editor = sRemoteControlClient.editMetadata(true);
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, number);
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, position);
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, (String) title);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, (String) album);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, (String) artist);
            if (art != null) {
                editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, art);
            }
            editor.apply();
            setMediaButtonEventReceiver2(isFocused);
        }
    }

    private void dispatchMessages() {
        sMessageHandler.a(new int[]{3, 2, 5, 6, 7, 8, 9, 10, 14, 4, 16, 17});
    }

    private void releaseMediaPlayer2() {
        if (AppConfig.DEBUG)
            StitcherLogger.d(TAG, "releaseMediaPlayer()");
        // Timers and queued work are cancelled before the player is reset, so nothing scheduled
        // runs against a player that is being released.
        cancelPendingTimeUpdate();
        stopWatchdogTimers2();
        dispatchMessages();
        setPlayerState2(PlayerState.IDLE);
        if (sMediaPlayer != null) {
            sMediaPlayer.reset();
            sMediaPlayer.release2();
            sMediaPlayer = null;
        }
        // Per-episode progress is cleared so the next episode starts from zero.
        sLiveTimeSeconds = 0;
        sBookmarkPosition = 0;
        sPlaybackRate = 0;
        sIsBuffering = false;
    }

    private void initializeMediaPlayer() {
        // Releasing first guarantees that at most one player exists, and it leaves the state IDLE.
        releaseMediaPlayer2();
        sMediaPlayer = CastManager.isRemote() ? CastManager.getInstance().getRemotePlayer() : new AudioPlayer();
        // The remote player can be null. In that case the state stays IDLE.
        if (sMediaPlayer != null) {
            // Every player uses the same random session id, which is chosen once per process.
            sMediaPlayer.setAudioSessionId(sRandomId);
            sMediaPlayer.setVolume((float) 1.0, (float) 1.0);
            sMediaPlayer.setListener(this);
            sMediaPlayer.setLooping(false);
            setPlayerState2(PlayerState.INITIALIZED);
        }
    }

    private void startLoading2() {
        setPlayerState2(PlayerState.LOADING);
        sIsBuffering = true;
        // Impression preloading happens only on the first attempt for an episode and only for
        // local playback. Retries therefore never start a second preload.
        if (sCurrentEpisodeRetries == 0 && !CastManager.isRemote()) {
            final String impressionUrl = sCurrentEpisode.getImpressionUrl();
            if (TextUtils.isEmpty(impressionUrl) || sCurrentEpisode.isFlagged() || sCurrentEpisode.hasError() || sCurrentEpisode.isDeleted() || sCurrentEpisode.isFeedAvailable() || sCurrentEpisode.getHeardStatus() != 0) {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(TAG, "PRELOAD startLoading(): not recording or pinging for episode id = " + sCurrentEpisode.getId());
            } else if (!impressionUrl.equals(sCurrentEpisode.getUrl())) {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(TAG, "PRELOAD startLoading(): recording and pinging for episode id = " + sCurrentEpisode.getId());
                PreloaderService.PreloaderLauncher.startContentPreload(impressionUrl, sCurrentEpisode.getId(), true);
            } else {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(TAG, "PRELOAD startLoading(): recording but not pinging for episode id = " + sCurrentEpisode.getId());
                PreloaderService.PreloaderLauncher.startContentPreload(impressionUrl, sCurrentEpisode.getId(), false);
            }
        }
        // For the two calls below the episode carries sBookmarkPosition in place of its own
        // download state. The finally block puts the saved value back even if either call throws,
        // and always sends the buffering event.
        final int saved = sCurrentEpisode.getDownloadState();
        try {
            sCurrentEpisode.setDownloadState(sBookmarkPosition);
            broadcastLoading();
            postUsageAction("PLAYBACK_STARTED");
        } finally {
            sCurrentEpisode.setDownloadState(saved);
            sendBufferEvent(sIsBuffering);
        }
        // Cached, deleted or errored episodes, remote casting, or a false sBufferHelper.h() go
        // straight to the player. Every other case downloads first and is guarded by the watchdog.
        if (sCurrentEpisodeIsCached || sCurrentEpisode.isDeleted() || sCurrentEpisode.hasError() || !sBufferHelper.h() || CastManager.isRemote()) {
            startMediaLoadingAsync2();
        } else {
            startAudioDownloadAsync2(sCurrentEpisode);
            startWatchdogTimer2();
        }
    }

    /**
     * Loading is posted through sMessageHandler rather than run on the caller's stack.
     */
    private static void startMediaLoadingAsync2() {
        if (AppConfig.DEBUG)
            StitcherLogger.d(TAG, "*** startMediaLoadingAsync()");
        sMessageHandler.a(8);
    }

    private void startMediaLoading2() {
        String source = null;
        // Loading proceeds only from LOADING. A request that arrives after the state has moved on,
        // for example after a release reset it to IDLE, is dropped here.
        switch (sPlayerState) {
            case LOADING:
                // The state moves to LOADER before any work, so a second queued load request finds
                // the state no longer LOADING and is ignored. That keeps prepareAsync2 from
                // running twice for one episode.
                setPlayerState2(PlayerState.LOADER);
                try {
                    if (CastManager.isRemote()) {
                        final long curEpisodeId = getCurrentEpisodeId();
                        final List<Episode> episodes = getPlaylist(curEpisodeId);
                        final int episodeIndex = Episode.indexOf(curEpisodeId, episodes);
                        if (AppConfig.DEBUG)
                            StitcherLogger.d(TAG, "startMediaLoading(): curEpisodeId = " + curEpisodeId + " : episodeIndex = " + episodeIndex);
                        sMediaPlayer.setPlaylist(episodes, getCurrentlyPlayingPlaylistId(), episodeIndex);
                    } else {
                        final File dirCache = sAppSettings.K();
                        File coverFile = null;
                        if (dirCache != null && !TextUtils.isEmpty(sCurrentEpisode.getCoverUrl())) {
                            coverFile = new File(dirCache, sCurrentEpisode.getCoverUrl());
                        }
                        // If the cover file is missing, its URL is cleared and the local file is
                        // tried instead. The local file's name is cleared too when that file is
                        // absent. After this coverFile may point at the local audio file, or be
                        // null.
                        if (coverFile == null || !coverFile.exists()) {
                            sCurrentEpisode.setCoverUrl(null);
                            File audioFile = null;
                            if (dirCache != null && !TextUtils.isEmpty(sCurrentEpisode.getLocalFile())) {
                                audioFile = new File(dirCache, sCurrentEpisode.getLocalFile());
                            }
                            if (audioFile == null || !audioFile.exists()) {
                                sCurrentEpisode.setLocalFile(null);
                            }
                            coverFile = audioFile;
                        }
                        sCurrentEpisodeIsCached = sCurrentEpisode.hasCover();
                        // The cached path is used only when hasCover() is true. Otherwise playback
                        // streams from the episode URL.
                        source = sCurrentEpisodeIsCached ? coverFile.getAbsolutePath() : sCurrentEpisode.getUrl();
                        if (AppConfig.DEBUG)
                            StitcherLogger.d(TAG, "startMediaLoading(): sCurrentEpisodeIsCached = " + sCurrentEpisodeIsCached + " : source = " + source);
                        sMediaPlayer.setDataSourcePath(source);
                    }
                    sIsBuffering = true;
                    // The watchdog is armed before prepareAsync2, so a prepare that never reports
                    // back is still timed.
                    startWatchdogTimer2();
                    sMediaPlayer.prepareAsync2();
                } catch (final Exception ex) {
                    StitcherLogger.breadcrumb(TAG, "startMediaLoading(): LOADING ERROR sCurrentEpisodeIsCached = " + sCurrentEpisodeIsCached + " : source = " +
                            source + " : sCurrentEpisode = " + sCurrentEpisode, ex);
                    sConnectivityChecker.markEpisodeError(sCurrentEpisode);
                    errorAsync2();
                }
                break;
            default:
                if (AppConfig.DEBUG)
                    StitcherLogger.d(TAG, "startMediaLoading(): IGNORING EVENT because NOT LOADING");
        }
    }

}
