package android.support.v7;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.R;
import com.pelvarel.services.PlaybackService;

import java.util.List;

/**
 * Rows of episodes (the upcoming playlist, Listen Later, a feed's episodes): title, a line with the
 * feed, date and heard state, a saved-file mark and an overflow button. The overflow button is
 * tagged with its row's Episode and calls the given listener. The adapter shows the caller's list
 * itself, so the caller changes it and calls notifyDataSetChanged.
 */
public class dg extends ArrayAdapter<Episode> {
    private final LayoutInflater inflater;
    private final View.OnClickListener overflowClickListener;

    public dg(Activity activity, View.OnClickListener overflowClickListener, List<Episode> episodes) {
        super(activity, 0, episodes);
        this.inflater = LayoutInflater.from(activity);
        this.overflowClickListener = overflowClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : inflater.inflate(R.layout.episode_row, parent, false);
        Episode episode = getItem(position);

        TextView title = (TextView) row.findViewById(R.id.episode_row_title);
        title.setText(episode.getTitle());
        // The episode now playing stands out.
        boolean current = PlaybackService.getCurrentEpisode() != null && PlaybackService.getCurrentEpisodeId() == episode.getId();
        title.setTextColor(getContext().getResources().getColor(current ? R.color.stitcher_blue : R.color.ctr_grey_4A4A4A));

        ((TextView) row.findViewById(R.id.episode_row_info)).setText(describe(episode));
        ((ImageView) row.findViewById(R.id.episode_row_saved)).setVisibility(episode.hasLocalFile() ? View.VISIBLE : View.GONE);

        View more = row.findViewById(R.id.episode_row_more);
        more.setTag(episode);
        more.setOnClickListener(overflowClickListener);
        return row;
    }

    private String describe(Episode episode) {
        StringBuilder text = new StringBuilder();
        String feedName = (episode.getFeed() != null) ? episode.getFeed().getName() : episode.getFeedName();
        append(text, feedName);
        append(text, TextUtils.isEmpty(episode.getPubDate()) ? null : episode.getRelativeDate());
        if (episode.getHeardStatus() == 2) {
            append(text, getContext().getString(R.string.episode_heard));
        }
        return text.toString();
    }

    private static void append(StringBuilder text, String part) {
        if (!TextUtils.isEmpty(part)) {
            if (text.length() > 0) {
                text.append(" \u00b7 ");
            }
            text.append(part);
        }
    }
}
