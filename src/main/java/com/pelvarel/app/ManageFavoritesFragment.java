/*
 * Shows a checklist of the podcast's playlists under a header with its artwork and name, plus a
 * final blank row that asks for a new playlist name. Each refresh from ManageFavoritesActivity
 * rebuilds the dd adapter only when the playlists changed. Checking a row pins its Playlist in
 * place, and saving sends the ids of pinned rows back through the activity. The fragment must be
 * hosted by ManageFavoritesActivity, whose receiver calls refreshFavorites.
 */
package com.pelvarel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v7.dd;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class ManageFavoritesFragment extends ListFragment {
    private static final String fragmentLogTag =
        ManageFavoritesFragment.class.getSimpleName();

    ManageFavoritesActivity activity;
    private NetworkImageView thumbnailImage;
    private ImageLoader imageLoader;
    private TextView headerTitle;
    /**
     * The last list of playlists shown, without the blank row. It is null until the first refresh,
     * so the first call always builds the adapter.
     */
    private List<?> favoritesList;
    dd adapter;

    public void refreshFavorites() {
        List<Playlist> currentFavorites = activity.getFavorites();

        // List.equals compares the playlists in order, so an unchanged list keeps the current
        // adapter and any checks made in it.
        if (currentFavorites.equals(favoritesList)) {
            return;
        }

        // favoritesList keeps its own copy without the blank row, so the next comparison sees only
        // the playlists.
        favoritesList = new ArrayList<Playlist>(currentFavorites);

        // For example, three playlists give four rows, and position 3, the blank Playlist, is the
        // row itemClickListener treats as a new playlist.
        List<Playlist> rows = new ArrayList<Playlist>(currentFavorites);
        rows.add(new Playlist());

        adapter = new dd(activity, rows, checkClickListener);

        // The list's scroll state is saved before the adapter is swapped and restored afterwards,
        // so a refresh does not jump back to the top.
        Parcelable listState = getListView().onSaveInstanceState();
        setListAdapter(adapter);
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
        }

        // The save button appears only once a list has been built. Pressing it saves, shows a
        // toast and closes the activity.
        View saveFavorites = getView().findViewById(R.id.saveFavorites);
        saveFavorites.setVisibility(View.VISIBLE);
        saveFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelectedFavorites();

                Toast.makeText(activity, R.string.favorites_saved, Toast.LENGTH_SHORT).show();

                activity.finish();
            }
        });
    }

    public void saveSelectedFavorites() {
        // Before the first refresh there is no adapter, and nothing is saved.
        if (adapter == null) {
            return;
        }

        List<Long> checkedFavoritesList = new ArrayList<Long>();
        // Every row is checked, the blank last row included, and only pinned rows add their
        // playlist id.
        for (int i = 0; i < adapter.getCount(); i++) {
            Playlist item = (Playlist) adapter.getItem(i);
            if (item.isPinned()) {
                checkedFavoritesList.add(item.getPlaylistId());
            }
        }

        activity.saveFavorites(checkedFavoritesList);

        PlaylistStore.getInstance().markDirty(1L, 0L);
    }

    private final View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean pinned;
            int index;
            // A tap on the checkbox itself has already toggled it, so its state is simply read. A
            // tap elsewhere on the row toggles the row's favoriteCheck by hand. Either way the
            // checkbox tag must hold the row index as an Integer.
            if (view instanceof CheckBox) {
                CheckBox checkbox = CheckBox.class.cast(view);
                index = (Integer) checkbox.getTag();
                pinned = checkbox.isChecked();
            } else {
                CheckBox checkbox = CheckBox.class.cast(view.findViewById(R.id.favoriteCheck));
                index = (Integer) checkbox.getTag();
                boolean checked = checkbox.isChecked();
                checkbox.setChecked(!checked);
                pinned = !checked;
            }
            Playlist item = (Playlist) adapter.getItem(index);
            item.setPinned(pinned);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Only the last, blank row reacts to a click.
            if (position == adapter.getCount() - 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Holo_Dialog));
                builder.setTitle(activity.getString(R.string.ask_playlist_name));
                final EditText text = new EditText(activity);
                text.setHint(activity.getString(R.string.hint_playlist_name));
                text.setSingleLine();
                builder.setView(text);
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = text.getText().toString();

                        // An empty name shows a toast and calls onItemClick again, which opens a
                        // fresh dialog to ask once more.
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(activity, R.string.error_empty_playlist, Toast.LENGTH_LONG).show();
                            // Ask again for a name.
                            onItemClick(parent, view, position, id);
                        } else {
                            // The current checks are saved first, then the name goes to
                            // activity.removeFavorite.
                            saveSelectedFavorites();

                            activity.removeFavorite(name);
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                AlertDialog dialog = builder.create();
                // The soft keyboard is asked to show with the dialog so the name can be typed at
                // once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws a ClassCastException if any other activity hosts this fragment.
        activity = ManageFavoritesActivity.class.cast(getActivity());

        imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching, since the container adds the returned view itself.
        View ManageFavoritesFragmentView = inflater.inflate(R.layout.manage_favorites_fragment, container, false);

        headerTitle = TextView.class.cast(ManageFavoritesFragmentView.findViewById(R.id.stationName));
        thumbnailImage =
            NetworkImageView.class.cast(ManageFavoritesFragmentView.findViewById(R.id.stationArtwork));

        return ManageFavoritesFragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        thumbnailImage.setImageUrl(activity.getThumbnailUrl(), imageLoader);
        headerTitle.setText(UrlUtils.fromHtmlString(activity.getFeedName()));

        // The reloaded stations come back through the activity's receiver, which then calls
        // refreshFavorites.
        activity.reloadFavorites();

        // Set in onStart because getListView needs the view created in onCreateView.
        getListView().setOnItemClickListener(itemClickListener);
    }
}
