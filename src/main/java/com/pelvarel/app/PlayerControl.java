/*
 * Contract for a player that can be given a source, prepared, started, paused, seeked and
 * released, with a PlayerListener that receives its events; each callback passes the reporting
 * player, so one listener can tell several players apart.
 */
package com.pelvarel.app;

import com.pelvarel.api.classes.Episode;

import java.util.List;

public interface PlayerControl {

    public interface PlayerListener {

        void onBufferingUpdate(PlayerControl player, int percent);
        /**
         * finalize is true when AudioPlayer reports a natural end of playback.
         */
        void onCompletion(PlayerControl player, boolean finalize);
        /**
         * onError and onInfo return whether the listener handled the event.
         */
        boolean onError(PlayerControl player, int what, int extra);
        boolean onInfo(PlayerControl player, int what, int extra);
        void onPrepared(PlayerControl player);
        void onSeekComplete(PlayerControl player);
        void onStateChanged(PlayerControl player, boolean playerIsPlaying);

    }

    int getCurrentPosition();

    int getDuration();

    boolean isPlaying();

    void pause();

    void prepareAsync();

    void reset();

    void release();

    void seekTo(int millis);

    void setDataSourcePath(String path);

    void setPlaybackParams(float speed, float pitch);

    void setAudioSessionId(int audioSessionId);

    void setListener(PlayerListener listener);

    void setPlaylist(List<Episode> playlist, String queryContext, int currentIndex);

    void setVolume(float left, float right);

    void setLooping(boolean looping);

    void start();

    void stop();

}
