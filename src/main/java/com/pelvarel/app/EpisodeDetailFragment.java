package com.pelvarel.app;

import android.os.Bundle;

/**
 * The podcast page in the side pane of a station list on large screens: the feed of the row the
 * user picked ("feedId"), within its station and list.
 */
public class EpisodeDetailFragment extends FeedDetailFragment {

    public static EpisodeDetailFragment newInstance(Bundle args) {
        args.putSerializable("contentType", ContentType.STATION);
        EpisodeDetailFragment fragment = new EpisodeDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
