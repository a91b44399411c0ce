package android.support.v7;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvarel.api.classes.Playlist;
import com.pelvarel.app.R;

import java.util.List;

/**
 * Rows of the favorite lists a feed can be put in: a check box (tagged with its row index) per
 * list, then a last row that starts a new list. The check boxes and the rows call the given
 * listener, which keeps each Playlist's pinned flag; a list starts pinned when the feed is in it.
 * The last row has no listener of its own, so the ListView's item click handles it.
 */
public class dd extends ArrayAdapter<Playlist> {
    private final LayoutInflater inflater;
    private final View.OnClickListener checkClickListener;

    public dd(Activity activity, List<Playlist> playlists, View.OnClickListener checkClickListener) {
        super(activity, 0, playlists);
        this.inflater = LayoutInflater.from(activity);
        this.checkClickListener = checkClickListener;
        for (Playlist playlist : playlists) {
            playlist.setPinned(playlist.isSelected());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : inflater.inflate(R.layout.favorite_row, parent, false);
        Playlist playlist = getItem(position);
        boolean createRow = position == getCount() - 1;
        TextView name = (TextView) row.findViewById(R.id.favorite_row_name);
        name.setText(createRow ? getContext().getString(R.string.create_new_list) : playlist.getName());

        CheckBox check = (CheckBox) row.findViewById(R.id.favoriteCheck);
        check.setTag(Integer.valueOf(position));
        check.setChecked(playlist.isPinned());
        check.setVisibility(createRow ? View.GONE : View.VISIBLE);
        check.setOnClickListener(createRow ? null : checkClickListener);
        row.setOnClickListener(createRow ? null : checkClickListener);
        row.setClickable(!createRow);
        return row;
    }
}
