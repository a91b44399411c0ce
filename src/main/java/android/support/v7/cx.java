/*
 * Binds the favorites grid tiles from a Playlist list held by reference, so the caller must call
 * notifyDataSetChanged after changing that list. getView inflates or recycles a tile and resets
 * its image and name for every position. Tiles other than the -1 entry load their artwork through
 * one Volley ImageLoader backed by BitmapCache.
 */
package android.support.v7;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.app.LaunchContainer;
import com.pelvarel.app.R;
import com.pelvarel.utils.BitmapCache;

import java.util.List;

/**
 * Tiles of the favorites grid: each list's artwork and name. The entry with list id -1 is the
 * "create a new list" tile.
 */
public class cx extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Playlist> lists;
    private final ImageLoader imageLoader;

    public cx(LaunchContainer host, List<Playlist> lists) {
        this.inflater = LayoutInflater.from(host);
        this.lists = lists;
        // Built once per adapter and shared by all tiles, so every artwork request goes through
        // the shared queue and bitmap cache.
        this.imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
    }

    @Override
    public int getCount() {
        return this.lists.size();
    }

    @Override
    public Playlist getItem(int position) {
        return this.lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are playlist ids, so the create tile reports -1.
        return getItem(position).getListId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tile = (convertView != null) ? convertView : this.inflater.inflate(R.layout.favorites_grid_item, parent, false);
        Playlist list = getItem(position);
        NetworkImageView image = (NetworkImageView) tile.findViewById(R.id.favorite_image);
        // Both image calls run on every bind, so a recycled tile never keeps the artwork or icon
        // of the list it showed before.
        image.setDefaultImageResId(list.getListId() == -1L ? R.drawable.ic_action_important : R.drawable.generic_icon_trans);
        image.setImageUrl(list.getListId() == -1L ? null : list.getImageUrl(), this.imageLoader);
        ((TextView) tile.findViewById(R.id.favorite_name)).setText(list.getName());
        return tile;
    }
}
