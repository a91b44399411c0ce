package android.support.v7;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvarel.api.classes.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * The genres of the wizard's favorites page: one checkable row per Tag. The list (in multiple
 * choice mode) keeps the checks; the page allows three.
 */
public class cy extends ArrayAdapter<Tag> {

    public cy(Activity activity, List<Tag> genres) {
        super(activity, android.R.layout.simple_list_item_multiple_choice, (genres != null) ? genres : new ArrayList<Tag>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((TextView) row).setText(getItem(position).getTagName());
        return row;
    }
}
