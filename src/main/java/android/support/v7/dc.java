package android.support.v7;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.R;

import java.util.List;

/**
 * Rows of the Listen Later editor: a drag handle, the episode and its feed, and a remove button
 * tagged with the row's Episode that calls the given listener.
 */
public class dc extends ArrayAdapter<Episode> {
    private final LayoutInflater inflater;
    private final View.OnClickListener removeClickListener;

    public dc(Activity activity, List<Episode> episodes, View.OnClickListener removeClickListener) {
        super(activity, 0, episodes);
        this.inflater = LayoutInflater.from(activity);
        this.removeClickListener = removeClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : inflater.inflate(R.layout.drag_row, parent, false);
        Episode episode = getItem(position);
        ((TextView) row.findViewById(R.id.drag_row_title)).setText(episode.getTitle());
        ((TextView) row.findViewById(R.id.drag_row_info)).setText((episode.getFeed() != null) ? episode.getFeed().getName() : episode.getFeedName());
        View remove = row.findViewById(R.id.drag_row_remove);
        remove.setTag(episode);
        remove.setOnClickListener(removeClickListener);
        return row;
    }
}
