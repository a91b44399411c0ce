package android.support.v7;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvarel.api.classes.Podcast;
import com.pelvarel.app.R;

import java.util.List;

/**
 * Rows of the station list editor: a drag handle, the podcast and its author, and a remove button
 * tagged with the row's Podcast that calls the given listener.
 */
public class dl extends ArrayAdapter<Podcast> {
    private final LayoutInflater inflater;
    private final View.OnClickListener removeClickListener;

    public dl(Activity activity, List<Podcast> podcasts, View.OnClickListener removeClickListener) {
        super(activity, 0, podcasts);
        this.inflater = LayoutInflater.from(activity);
        this.removeClickListener = removeClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : inflater.inflate(R.layout.drag_row, parent, false);
        Podcast podcast = getItem(position);
        ((TextView) row.findViewById(R.id.drag_row_title)).setText(podcast.getName());
        ((TextView) row.findViewById(R.id.drag_row_info)).setText(podcast.getAuthor());
        View remove = row.findViewById(R.id.drag_row_remove);
        remove.setTag(podcast);
        remove.setOnClickListener(removeClickListener);
        return row;
    }
}
