package android.support.v7;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.R;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.BitmapCache;

import java.util.List;

/**
 * Rows of podcasts (a station's feeds, search results, recommendations): artwork, name, a second
 * line and an overflow button tagged with the row's Podcast that calls the given listener (no
 * button without a listener). The feed now playing stands out.
 */
public class di extends ArrayAdapter<Podcast> {
    private final LayoutInflater inflater;
    private final View.OnClickListener overflowClickListener;
    /** The second line names the newest episode rather than the author. */
    private final boolean showLatestEpisode;
    /** A mark shows which feeds have their episodes saved on the device. */
    private final boolean showSavedState;
    private final ImageLoader imageLoader;

    public di(Activity activity, View.OnClickListener overflowClickListener, List<Podcast> podcasts, boolean showLatestEpisode, boolean showSavedState) {
        super(activity, 0, podcasts);
        this.inflater = LayoutInflater.from(activity);
        this.overflowClickListener = overflowClickListener;
        this.showLatestEpisode = showLatestEpisode;
        this.showSavedState = showSavedState;
        this.imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : inflater.inflate(R.layout.podcast_row, parent, false);
        Podcast podcast = getItem(position);

        ((NetworkImageView) row.findViewById(R.id.podcast_row_image)).setImageUrl(podcast.getThumbnailUrl(), imageLoader);
        TextView name = (TextView) row.findViewById(R.id.podcast_row_name);
        name.setText(podcast.getName());
        boolean current = PlaybackService.getCurrentEpisode() != null && PlaybackService.getCurrentFeedId() == podcast.getPodcastId();
        name.setTextColor(getContext().getResources().getColor(current ? R.color.stitcher_blue : R.color.ctr_grey_4A4A4A));

        Episode latest = podcast.getLatestEpisode();
        String info = (showLatestEpisode && latest != null) ? latest.getTitle() : podcast.getAuthor();
        TextView infoView = (TextView) row.findViewById(R.id.podcast_row_info);
        infoView.setText(info);
        infoView.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);

        row.findViewById(R.id.podcast_row_saved).setVisibility(showSavedState && podcast.isCached() ? View.VISIBLE : View.GONE);

        View more = row.findViewById(R.id.podcast_row_more);
        more.setTag(podcast);
        more.setOnClickListener(overflowClickListener);
        more.setVisibility(overflowClickListener != null ? View.VISIBLE : View.GONE);
        return row;
    }
}
