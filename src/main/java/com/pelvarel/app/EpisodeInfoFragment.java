/*
 * Shows one episode's details and buttons, with the feed and episode read from the store by
 * initData. onCreate takes the ids from the hosting activity's intent, onCreateView binds the
 * views and the click handlers of the EpisodeInfoFragment$N helpers, and onStart registers the
 * receiver and runs initData. When the feed or the episode is not stored yet, initData asks once
 * for the feed to be loaded and keeps the pending action in afterLoadAction for the receiver's
 * later call. The static accessors give the numbered helpers the fragment's private state. The
 * view updaters do nothing until onCreateView has set the views.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.cr;
import android.support.v7.cu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.ActionUtils;
import com.pelvarel.utils.ListenLaterUtils;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.UrlUtils;

/**
 * One episode's details in EpisodeInfoActivity: its feed, title, date and description, and play,
 * Listen Later, download and share buttons, plus the feed's episode list. The episode comes from
 * the activity's "feedId" and "episodeId" extras (no episode: the feed's newest); what is not
 * stored yet is loaded and shown once FEED_LOADED names the feed.
 */
public class EpisodeInfoFragment extends Fragment {
    private static final String TAG = EpisodeInfoFragment.class.getSimpleName();

    /** The shown episode by its id; its stored state is read again on each use. */
    static class EpisodeRef {
        /**
         * Only the id is kept, so getEpisode asks the store each time and sees changes such as a
         * finished download.
         */
        private final long episodeId;

        EpisodeRef(long episodeId) {
            this.episodeId = episodeId;
        }

        long getEpisodeId() {
            return episodeId;
        }

        Episode getEpisode() {
            return PlaylistStore.getInstance().getEpisode(episodeId);
        }
    }

    /**
     * 0 means not known; initData replaces it with the stored feed's own id.
     */
    private long feedId;
    /**
     * 0 means the feed's newest episode; initData fills it in once the feed is stored.
     */
    private long episodeId;
    private Podcast feed;
    private Episode episode;
    /**
     * Null while episodeId is 0, and then episode is null too.
     */
    private EpisodeRef episodeItem;
    /**
     * The action still waiting for the load; initData sets it back to null once it has run the
     * action.
     */
    private Runnable afterLoadAction;
    /**
     * Set on the first load request and not cleared here, so repeated onStart or FEED_LOADED calls
     * ask for the feed at most once per fragment.
     */
    private boolean loadRequested = false;
    private boolean waitingForRefresh = false;

    private TextView feedView;
    private TextView titleView;
    private TextView dateView;
    private TextView descriptionView;
    private TextView episodeListLabel;
    private Button playButton;
    private Button listenLaterButton;
    private Button downloadButton;

    private final View.OnClickListener episodeListListener = new EpisodeInfoFragment$2(this);
    private final StitcherBroadcastReceiver receiver = new EpisodeInfoFragment$1(this, "EpisodeInfoReceiver");

    // ---
    // --- accessors of the EpisodeInfoFragment$N helpers
    // ---

    static PlaylistStore getDatabase(EpisodeInfoFragment f) {
        // The argument is not used; every accessor of the store returns the shared instance.
        return PlaylistStore.getInstance();
    }

    static Podcast getFeed(EpisodeInfoFragment f) {
        return f.feed;
    }

    static EpisodeRef getEpisodeItem(EpisodeInfoFragment f) {
        return f.episodeItem;
    }

    static void setEpisode(EpisodeInfoFragment f, Episode episode) {
        f.episode = episode;
    }

    static Runnable getAfterLoadAction(EpisodeInfoFragment f) {
        return f.afterLoadAction;
    }

    static boolean isWaitingForRefresh(EpisodeInfoFragment f) {
        return f.waitingForRefresh;
    }

    static void setWaitingForRefresh(EpisodeInfoFragment f, boolean waiting) {
        f.waitingForRefresh = waiting;
    }

    static View.OnClickListener getEpisodeListListener(EpisodeInfoFragment f) {
        return f.episodeListListener;
    }

    static TextView getEpisodeListLabel(EpisodeInfoFragment f) {
        return f.episodeListLabel;
    }

    static TextView getDescriptionView(EpisodeInfoFragment f) {
        return f.descriptionView;
    }

    static BaseActivity getBaseActivity(EpisodeInfoFragment f) {
        return (BaseActivity) f.getActivity();
    }

    static cr getDeviceInfo(EpisodeInfoFragment f) {
        return cr.a();
    }

    static cu getSessionInfo(EpisodeInfoFragment f) {
        return cu.a();
    }

    static void startDownload(EpisodeInfoFragment f) {
        // Does nothing until the episode is known; the buttons are refreshed afterwards so the
        // download button reflects the new state.
        if (f.episode != null) {
            ActionUtils.download(f.episode);
            updateActionButtons(f);
        }
    }

    static void updateEpisodeViews(EpisodeInfoFragment f) {
        // All the views are set together in onCreateView, so this one check covers the others;
        // before that, or with no view, the update is skipped.
        if (f.titleView == null) {
            return;
        }
        f.feedView.setText((f.feed != null) ? f.feed.getName() : null);
        // While the episode is unknown the title reads "loading" and the date and description are
        // blanked; the episode list label is left as it was.
        if (f.episode == null) {
            f.titleView.setText(R.string.loading);
            f.dateView.setText(null);
            f.descriptionView.setText(null);
            return;
        }
        f.titleView.setText(f.episode.getTitle());
        // An episode with an empty publication date shows no date at all, not a relative one.
        f.dateView.setText(TextUtils.isEmpty(f.episode.getPubDate()) ? null : f.episode.getRelativeDate());
        // The description is HTML and is converted for display; an empty one clears the view.
        f.descriptionView.setText(TextUtils.isEmpty(f.episode.getDescription()) ? null : UrlUtils.fromHtmlString(f.episode.getDescription()));
        f.episodeListLabel.setText(R.string.all_episodes);
    }

    static void updateActionButtons(EpisodeInfoFragment f) {
        if (f.playButton == null) {
            return;
        }
        // Every button but share stays disabled until the episode is known.
        boolean known = f.episode != null;
        f.playButton.setEnabled(known);
        f.playButton.setText(isCurrent(f) ? R.string.now_playing : R.string.menu_episode_play);
        f.listenLaterButton.setEnabled(known);
        f.listenLaterButton.setText(known && ListenLaterUtils.contains(f.episode.getId()) ? R.string.listen_later_remove : R.string.listen_later_add);
        // A saved episode, for example, gets a disabled button reading "saved"; an unsaved one
        // gets an enabled download button.
        f.downloadButton.setEnabled(known && !f.episode.hasLocalFile());
        f.downloadButton.setText(known && f.episode.hasLocalFile() ? R.string.episode_saved : R.string.menu_episode_download);
    }

    private static boolean isCurrent(EpisodeInfoFragment f) {
        // The ids are compared only when something is playing at all.
        return f.episode != null && PlaybackService.getCurrentEpisode() != null && PlaybackService.getCurrentEpisodeId() == f.episode.getId();
    }

    // ---
    // --- data and actions
    // ---

    /**
     * Reads the feed and episode from the store and shows them, then runs the action given; what
     * is not stored is loaded first, and the action waits for FEED_LOADED (which calls this again).
     */
    void initData(Runnable afterLoad) {
        PlaylistStore db = PlaylistStore.getInstance();
        // The feed is found by its id when that is known, otherwise through the episode's id.
        Podcast stored = (feedId != 0) ? db.getPodcast(feedId) : db.getFeedForEpisode(episodeId);
        if (stored != null) {
            stored.setEpisodes(db.getEpisodes(stored));
            feed = stored;
            // The stored feed's id replaces the one from the intent, which may have been 0.
            feedId = stored.getPodcastId();
            if (episodeId == 0) {
                Episode latest = db.getLatestEpisode(stored);
                // A feed with no stored episodes leaves episodeId at 0, so no episode is shown and
                // a load is requested below.
                episodeId = (latest != null) ? latest.getId() : 0;
            }
        } else if (feed == null) {
            // A stand-in with the feed's id, so FEED_LOADED can name it.
            feed = new Podcast(feedId);
        }
        episodeItem = (episodeId != 0) ? new EpisodeRef(episodeId) : null;
        episode = (episodeItem != null) ? episodeItem.getEpisode() : null;
        updateEpisodeViews(this);
        updateActionButtons(this);

        // With either one missing, the action is kept and not run; a load is requested only for a
        // known feed id, so with feed id 0 and nothing stored the action just waits.
        if (stored == null || episode == null) {
            afterLoadAction = afterLoad;
            if (!loadRequested && feedId != 0) {
                loadRequested = true;
                LoaderService.ProtocolLoader.loadFeed(feedId, false);
            }
            return;
        }
        // Cleared before running, so the next onStart does not run the same action again.
        afterLoadAction = null;
        if (afterLoad != null) {
            afterLoad.run();
        }
    }

    /** Plays the episode, or shows the player when it is the one playing. */
    public void onRowClick(View view) {
        if (episode == null) {
            return;
        }
        // Tapping the episode already playing opens the player instead of restarting it.
        if (isCurrent(this)) {
            Section.launch(getActivity());
            return;
        }
        // A PlaybackActivity host is told first, before the play intent is sent.
        if (getActivity() instanceof PlaybackActivity) {
            ((PlaybackActivity) getActivity()).beginPlayback(false);
        }
        PlaybackService.PlayIntents.playFeedEpisode(feed.getEffectiveId(), episode.getId());
    }

    public void handleShareBtnClick(View view) {
        if (feed == null) {
            return;
        }
        if (feed.hasValidFeed()) {
            Toast.makeText(getActivity(), R.string.msg_share_error, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = cu.a().createShareIntent(feed.getEffectiveId(), feed.getName());
        startActivity(Intent.createChooser(intent, getString(R.string.share_stitcher)));
    }

    private void toggleListenLater() {
        if (episode == null) {
            return;
        }
        if (cr.a().isLoginRequired()) {
            getBaseActivity(this).promptSignIn();
        } else if (ListenLaterUtils.contains(episode.getId())) {
            ListenLaterUtils.remove(episode);
        } else {
            ListenLaterUtils.add(episode);
        }
    }

    // ---
    // --- lifecycle
    // ---

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ids come from the activity's intent, not from fragment arguments; a missing extra
        // reads as 0.
        Intent intent = getActivity().getIntent();
        feedId = intent.getLongExtra("feedId", 0L);
        episodeId = intent.getLongExtra("episodeId", 0L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.episode_info_fragment, container, false);
        feedView = (TextView) root.findViewById(R.id.episode_info_feed);
        feedView.setOnClickListener(new EpisodeInfoFragment$3(this));
        titleView = (TextView) root.findViewById(R.id.episode_info_title);
        dateView = (TextView) root.findViewById(R.id.episode_info_date);
        descriptionView = (TextView) root.findViewById(R.id.episode_info_description);
        descriptionView.setOnClickListener(new EpisodeInfoFragment$4(this));
        episodeListLabel = (TextView) root.findViewById(R.id.episode_info_episode_list);
        episodeListLabel.setOnClickListener(episodeListListener);
        playButton = (Button) root.findViewById(R.id.episode_info_play);
        playButton.setOnClickListener(new EpisodeInfoFragment$7(this));
        listenLaterButton = (Button) root.findViewById(R.id.episode_info_listen_later);
        listenLaterButton.setOnClickListener(v -> toggleListenLater());
        downloadButton = (Button) root.findViewById(R.id.episode_info_download);
        downloadButton.setOnClickListener(new EpisodeInfoFragment$5(this));
        root.findViewById(R.id.episode_info_share).setOnClickListener(new EpisodeInfoFragment$6(this));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered before initData so the FEED_LOADED answer to a load it requests can be
        // received.
        receiver.registerLocalReceiver();
        // Runs any action left pending from before the stop, and reads the store again since it
        // may have changed in the meantime.
        initData(afterLoadAction);
    }

    @Override
    public void onStop() {
        // A load that completes while stopped is not received; the next onStart's initData finds
        // the stored result instead.
        receiver.unregisterLocalReceiver();
        super.onStop();
    }
}
