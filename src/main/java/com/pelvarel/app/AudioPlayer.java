/*
 * Adapts an Android MediaPlayer to the PlayerControl interface. Each control call goes straight to
 * the single MediaPlayer created in the constructor, and each MediaPlayer event is forwarded to
 * the registered PlayerListener with this wrapper as the source. Events are forwarded only after
 * setListener has run, because that is where this object registers itself for all six MediaPlayer
 * callbacks. Callers follow the usual MediaPlayer order: set a data source, call prepare or
 * prepareAsync, then start, and release when done.
 */
package com.pelvarel.app;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.PowerManager;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.utils.StitcherLogger;

import java.io.FileDescriptor;
import java.util.List;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, PlayerControl {

    private static final String TAG = AudioPlayer.class.getSimpleName();

    private MediaPlayer player = null;
    private PlayerListener listener = null;

    public AudioPlayer() {
        super();

        this.player = new MediaPlayer();
        // A partial wake lock keeps the CPU running while audio plays with the screen off.
        this.player.setWakeMode(StitcherApp.f(), PowerManager.PARTIAL_WAKE_LOCK);
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setVolume(1.0f, 1.0f);
    }

    @Override
    public int getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    public void prepare() {
        try {
            // Unlike prepareAsync, failures here and in both setDataSource methods are only
            // logged, so the caller gets no exception and has to detect the failure some other
            // way.
            this.player.prepare();
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
    }

    @Override
    public void setPlaybackParams(float speed, float pitch) {
        // PlaybackParams exists from API 23; on older systems the speed and pitch are ignored, and
        // a log line is written only in debug builds.
        if (Build.VERSION.SDK_INT >= 23) {
            PlaybackParams pp = new PlaybackParams();
            pp.setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT);
            pp.setPitch(pitch);
            pp.setSpeed(speed);
            this.player.setPlaybackParams(pp);
        } else if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "setPlaybackParams(): UNSUPPORTED because OS version = " + Build.VERSION.SDK_INT);
        }
    }

    @Override
    public void setAudioSessionId(int id) {
        this.player.setAudioSessionId(id);
    }

    @Override
    public void setListener(PlayerListener listener) {
        // The MediaPlayer callbacks are attached here rather than in the constructor, so no event
        // can fire before a listener has been set.
        this.listener = listener;

        this.player.setOnCompletionListener(this);
        this.player.setOnSeekCompleteListener(this);
        this.player.setOnInfoListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnBufferingUpdateListener(this);
        this.player.setOnPreparedListener(this);
    }

    @Override
    public void setPlaylist(List<Episode> playlist, String queryContext, int currentIndex) {
    }

    /**
     * Plays a byte range of an open file, for example one entry inside a larger file given its
     * offset and length; this method is not part of PlayerControl.
     */
    public void setDataSourceFile(FileDescriptor fileDescriptor, long offset, long length) {
        try {
            this.player.setDataSource(fileDescriptor, offset, length);
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
    }

    @Override
    public void setDataSourcePath(String path) {
        try {
            this.player.setDataSource(path);
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
    }

    @Override
    public void setLooping(boolean looping) {
        this.player.setLooping(looping);
    }

    @Override
    public void prepareAsync() {
        this.player.prepareAsync();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        this.player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void seekTo(int position) {
        this.player.seekTo(position);
    }

    @Override
    public void start() {
        this.player.start();
    }

    @Override
    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    @Override
    public int getDuration() {
        return this.player.getDuration();
    }

    @Override
    public void pause() {
        this.player.pause();
    }

    @Override
    public void stop() {
        this.player.stop();
    }

    @Override
    public void reset() {
        this.player.reset();
    }

    @Override
    public void release() {
        this.player.release();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // Each callback drops an event whose MediaPlayer is null or is not this wrapper's own
        // instance, and logs it instead of forwarding it.
        if (player == null || player != this.player) {
            StitcherLogger.e(TAG, "onPrepared - NON SEQUITUR INVOCATION");
            return;
        }

        this.listener.onBufferingUpdate(this, percent);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (player == null || player != this.player) {
            StitcherLogger.e(TAG, "onCompletion - NON SEQUITUR INVOCATION");
            return;
        }

        // A natural end of playback is reported with finalize set to true.
        this.listener.onCompletion(this, true);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == null || player != this.player) {
            StitcherLogger.e(TAG, "onError - NON SEQUITUR INVOCATION");
            // Returning false tells MediaPlayer that the error was not handled, and MediaPlayer
            // then goes on to call onCompletion.
            return false;
        }

        // The listener's return value decides whether MediaPlayer treats the error as handled.
        return this.listener.onError(this, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        if (player == null || player != this.player) {
            StitcherLogger.e(TAG, "onInfo - NON SEQUITUR INVOCATION");
            return false;
        }

        return this.listener.onInfo(this, what, extra);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (player == null || player != this.player) {
            StitcherLogger.e(TAG, "onPrepared - NON SEQUITUR INVOCATION");
            return;
        }

        this.listener.onPrepared(this);
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        if (player == null || player != this.player) {
            StitcherLogger.e(TAG, "onSeekComplete - NON SEQUITUR INVOCATION");
            return;
        }

        this.listener.onSeekComplete(this);
    }

}
