package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvarel.services.PlaybackService;

/**
 * The player's controls: play/pause with its loading indicator, 30 s back and forward, skip,
 * thumbs down and the seek bar. A tap sends PlaybackService's local action; the service's
 * broadcasts (PlayerControlsFragment$1) bring what plays, its time and its buffering back. In mini
 * mode ("playerMode" 1, MiniPlayerActivity's mini player) only the title and play/pause show, and
 * a tap on it opens the player.
 */
public class PlayerControlsFragment extends Fragment {

    /** The host is told when the loading indicator starts and ends showing or hiding. */
    public interface Callbacks {
        void onShowStart(PlayerControlsFragment fragment);

        void onShowEnd(PlayerControlsFragment fragment);

        void onHideStart(PlayerControlsFragment fragment);

        void onHideEnd(PlayerControlsFragment fragment);
    }

    public static final int MODE_FULL = 0;
    public static final int MODE_MINI = 1;

    private final PlayerControlsFragment$1 playerReceiver = new PlayerControlsFragment$1(this, "PlayerControlsReceiver");
    private Callbacks callbacks = null;
    private int playerMode = MODE_FULL;
    private TextView titleView;
    private TextView feedNameView;
    private TextView elapsedView;
    private TextView remainingView;
    private SeekBar seekBar;
    private View playView;
    private View loadingView;
    private ImageView playPauseButton;
    private View thumbsDownButton;
    /** The loading indicator is showing, or its show animation runs. */
    private boolean loadingShown = false;
    /** Seconds, as PlaybackService counts them from the clip start. */
    private int duration = 0;

    public static PlayerControlsFragment newInstance(Bundle args) {
        PlayerControlsFragment fragment = new PlayerControlsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // ----- PlayerControlsFragment$1..$4 -----------------------------------------------------------

    /** TIME_UPDATE: the seek bar follows the play time, unless the user holds its thumb. */
    static void updateTime(PlayerControlsFragment f, int time) {
        if (!f.seekBar.isPressed()) {
            f.seekBar.setProgress(time);
        }
        f.elapsedView.setText(DateUtils.formatElapsedTime(time));
        f.remainingView.setText("-" + DateUtils.formatElapsedTime(Math.max(0, f.duration - time)));
    }

    /** What plays and how (PlaybackService's now-playing extras). */
    static void updatePlaybackInfo(PlayerControlsFragment f, Bundle extras) {
        if (extras == null) {
            return;
        }
        f.titleView.setText(extras.getString("title"));
        f.feedNameView.setText(extras.getString("feedName"));
        f.duration = Math.max(0, extras.getInt("duration", 0));
        f.seekBar.setMax(f.duration);
        // A live stream has no position to seek to.
        f.seekBar.setEnabled(!extras.getBoolean("live", false) && (f.duration > 0));
        // The service rates only what may be skipped.
        f.thumbsDownButton.setEnabled(extras.getBoolean("isSkippable", true));
        updateTime(f, extras.getInt("offset", 0));
        if (extras.containsKey("percent")) {
            updateBufferPercent(f, extras.getInt("percent"));
        }
        f.showStatus((PlaybackService.PlaybackStatus2) extras.getSerializable("playbackStatus"));
    }

    /** Buffering started or ended, or the source failed: the indicator follows the service. */
    static void setBuffering(PlayerControlsFragment f) {
        if (PlaybackService.isSeekingOrLoading()) {
            f.showStatus(PlaybackService.PlaybackStatus2.LOADING);
        } else {
            f.showStatus(PlaybackService.getPlaybackStatus());
        }
    }

    static void updateBufferPercent(PlayerControlsFragment f, int percent) {
        f.seekBar.setSecondaryProgress(f.seekBar.getMax() * percent / 100);
    }

    static Callbacks getCallbacks(PlayerControlsFragment f) {
        return f.callbacks;
    }

    static View getPlayView(PlayerControlsFragment f) {
        return f.playView;
    }

    static View getLoadingView(PlayerControlsFragment f) {
        return f.loadingView;
    }

    static ImageView getPlayPauseButton(PlayerControlsFragment f) {
        return f.playPauseButton;
    }

    // ----- the play state -------------------------------------------------------------------------

    /**
     * Loading shows the indicator in place of the play button (PlayerControlsFragment$3); playing
     * shows the pause button; anything else hides the indicator again and shows the play button
     * (PlayerControlsFragment$4).
     */
    private void showStatus(PlaybackService.PlaybackStatus2 status) {
        if (status == PlaybackService.PlaybackStatus2.LOADING) {
            if (!this.loadingShown) {
                this.loadingShown = true;
                startLoadingAnimation(new AlphaAnimation(0f, 1f), new PlayerControlsFragment$3(this));
            }
        } else if (status == PlaybackService.PlaybackStatus2.PLAYING) {
            stopLoadingAnimation();
            this.loadingShown = false;
            this.loadingView.setVisibility(View.GONE);
            this.playView.setVisibility(View.VISIBLE);
            this.playPauseButton.setImageResource(R.drawable.ic_action_pause_dark);
        } else if (this.loadingShown) {
            this.loadingShown = false;
            startLoadingAnimation(new AlphaAnimation(1f, 0f), new PlayerControlsFragment$4(this));
        } else {
            stopLoadingAnimation();
            this.loadingView.setVisibility(View.GONE);
            this.playView.setVisibility(View.VISIBLE);
            this.playPauseButton.setImageResource(R.drawable.ic_action_play_dark);
        }
    }

    private void startLoadingAnimation(Animation animation, Animation.AnimationListener listener) {
        stopLoadingAnimation();
        animation.setDuration(200L);
        animation.setAnimationListener(listener);
        this.loadingView.startAnimation(animation);
    }

    /** A running show or hide ends now (its listener runs), so the state set next stays. */
    private void stopLoadingAnimation() {
        Animation running = this.loadingView.getAnimation();
        if (running != null) {
            running.cancel();
            this.loadingView.clearAnimation();
        }
    }

    private static void send(String action) {
        StitcherApp.sendLocalBroadcast(new Intent(action));
    }

    // ----- lifecycle ------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.callbacks = (context instanceof Callbacks) ? (Callbacks) context : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.playerMode = getArguments().getInt("playerMode", MODE_FULL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_controls, container, false);
        this.titleView = (TextView) view.findViewById(R.id.player_title);
        this.feedNameView = (TextView) view.findViewById(R.id.player_feed_name);
        this.elapsedView = (TextView) view.findViewById(R.id.player_elapsed);
        this.remainingView = (TextView) view.findViewById(R.id.player_remaining);
        this.seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
        this.playView = view.findViewById(R.id.player_play_view);
        this.loadingView = view.findViewById(R.id.player_loading);
        this.playPauseButton = (ImageView) view.findViewById(R.id.player_play_pause);
        this.thumbsDownButton = view.findViewById(R.id.player_thumbs_down);

        this.playPauseButton.setOnClickListener(v -> send("PLAY_PAUSE_TOGGLE"));
        view.findViewById(R.id.player_thirty_back).setOnClickListener(v -> send("THIRTY_BACK"));
        view.findViewById(R.id.player_thirty_forward).setOnClickListener(v -> send("THIRTY_FORWARD"));
        view.findViewById(R.id.player_skip).setOnClickListener(v -> send("SKIP"));
        this.thumbsDownButton.setOnClickListener(v -> send("THUMBS_DOWN"));
        // PlayerControlsFragment$2 seeks when the thumb is let go.
        this.seekBar.setOnSeekBarChangeListener(new PlayerControlsFragment$2(this));

        if (this.playerMode == MODE_MINI) {
            view.findViewById(R.id.player_full_only).setVisibility(View.GONE);
            view.findViewById(R.id.player_thirty_back).setVisibility(View.GONE);
            view.findViewById(R.id.player_thirty_forward).setVisibility(View.GONE);
            view.findViewById(R.id.player_skip).setVisibility(View.GONE);
            this.thumbsDownButton.setVisibility(View.GONE);
            view.setOnClickListener(v -> Section.launch(getActivity()));
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerReceiver.registerLocalReceiver();
        // The service answers with NOW_PLAYING_INFO (PlayerControlsFragment$1).
        send("GET_NOW_PLAYING_INFO");
    }

    @Override
    public void onStop() {
        this.playerReceiver.unregisterLocalReceiver();
        super.onStop();
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }
}
