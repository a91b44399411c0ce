/*
 * Turns the wizard's podcast list into rows, reusing recycled views. Each row loads its artwork
 * through one ImageLoader, shows the name highlighted when its id equals PlaybackService's current
 * feed id, and tags the overflow button with its Podcast for the page's itemMenuListener.
 */
package android.support.v7;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.PlaybackActivity;
import com.pelvarel.app.R;
import com.pelvarel.app.WizardFeedlistFragment;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.BitmapCache;

import java.util.List;

/**
 * The podcasts of the wizard's first playlist: artwork, name, author and an overflow button
 * (tagged with the row's Podcast) that opens the page's item menu. The feed now playing stands
 * out; the page refreshes the rows when that changes.
 */
public class dm extends ArrayAdapter<Podcast> {
    private final LayoutInflater inflater;
    private final WizardFeedlistFragment page;
    private final ImageLoader imageLoader;

    public dm(PlaybackActivity activity, List<Podcast> podcasts, WizardFeedlistFragment page) {
        super(activity, 0, podcasts);
        this.inflater = LayoutInflater.from(activity);
        this.page = page;
        // Built once per adapter and reused by every row, so all rows share BitmapCache's request
        // queue and cache.
        this.imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the last podcast's values, so each field below is set again for
        // every position.
        View row = (convertView != null) ? convertView : inflater.inflate(R.layout.wizard_feed_row, parent, false);
        Podcast podcast = getItem(position);

        ((NetworkImageView) row.findViewById(R.id.wizard_feed_row_image)).setImageUrl(podcast.getThumbnailUrl(), imageLoader);
        TextView name = (TextView) row.findViewById(R.id.wizard_feed_row_name);
        name.setText(podcast.getName());
        boolean playing = PlaybackService.getCurrentFeedId() == podcast.getPodcastId();
        name.setTextColor(getContext().getResources().getColor(playing ? R.color.stitcher_blue : R.color.ctr_grey_4A4A4A));
        ((TextView) row.findViewById(R.id.wizard_feed_row_author)).setText(podcast.getAuthor());

        View more = row.findViewById(R.id.wizard_feed_row_more);
        // The page's listener reads this tag to learn which podcast was tapped; resetting it here
        // keeps a reused row tied to its current podcast.
        more.setTag(podcast);
        more.setOnClickListener(page.itemMenuListener);
        return row;
    }
}
