/*
 * Shows a grid of tiles in one of two modes. With groupId 0, the tiles are the store's station
 * groups; otherwise they are the stations of that one group. A click replaces this fragment in its
 * container with a new page, either this class with the group's id or a StationFragment. That
 * transaction goes on the back stack, and the clicked position is kept across saved state.
 * refreshGroups fills the tiles list that TileAdapter reads. It runs on each start and, through
 * StationGroupsFragment$1, again when groups arrive; before the view exists and after it is
 * destroyed, it returns without doing anything.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.cr;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Category;
import com.pelvarel.api.classes.Station;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.PlaylistStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The station browser: a grid of the station groups. A group's tile opens a grid of that group's
 * stations (the same fragment with the "groupId" argument), and a station's tile opens its
 * podcasts (StationFragment).
 */
public class StationGroupsFragment extends Fragment {

	private GridView gridView = null;
	private TextView emptyView = null;
	/**
	 * Stays 0 until setGridWidth is called.
	 */
	private int gridWidth = 0;
	private int selectedPosition = 0;
	/** 0 for the groups; otherwise the group whose stations are shown. */
	private long groupId = 0L;
	private String groupName = null;
	private LaunchContainer host = null;
	private ImageLoader imageLoader = null;
	/**
	 * Holds Category tiles in group mode and Station tiles otherwise; the adapter and onTileClick
	 * tell them apart by type.
	 */
	private final List<Object> tiles = new ArrayList<Object>();
	private final TileAdapter adapter = new TileAdapter();
	private final StitcherBroadcastReceiver groupsReceiver = new StationGroupsFragment$1(this, "StationGroupsReceiver");
	/**
	 * Kept so that onDestroyView removes the same listener it added.
	 */
	private StationGroupsFragment$2 layoutListener = null;

	public static StationGroupsFragment newInstance(Bundle args) {
		StationGroupsFragment fragment = new StationGroupsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	static void setGridWidth(StationGroupsFragment f, int width) {
		f.gridWidth = width;
	}

	static GridView getGridView(StationGroupsFragment f) {
		return f.gridView;
	}

	/** Square tiles that fill the grid's width, two (three on tablets) to a row. */
	static Point getCellSize(StationGroupsFragment f) {
		int columns = f.gridView.getNumColumns();
		// For example, gridWidth 720, padding 16 on each side, spacing 8 and 2 columns give 720 -
		// 32 - 8 = 680, so each side is 340.
		int space = f.gridWidth - f.gridView.getPaddingLeft() - f.gridView.getPaddingRight() - f.gridView.getHorizontalSpacing() * (columns - 1);
		// When gridWidth is still 0, space is negative; this clamp gives 1 instead of a zero or
		// negative size.
		int side = Math.max(1, space / columns);
		return new Point(side, side);
	}

	static int getSelectedPosition(StationGroupsFragment f) {
		return f.selectedPosition;
	}

	static LaunchContainer getHostActivity(StationGroupsFragment f) {
		return f.host;
	}

	/**
	 * Shows the stored groups (or the group's stations). Before anything is stored the groups are
	 * requested; loaded tells that this follows their arrival.
	 */
	public void refreshGroups(boolean loaded) {
		// gridView is null before onCreateView and after onDestroyView.
		if (this.gridView == null) {
			return;
		}
		PlaylistStore store = PlaylistStore.getInstance();
		this.tiles.clear();
		if (this.groupId == 0L) {
			this.tiles.addAll(store.getPlaylistGroups());
		} else {
			// If the group is not stored, the page is empty; the request below asks for every
			// group, since stations come inside their groups.
			Category group = store.getPlaylistGroup(this.groupId);
			if (group != null) {
				this.tiles.addAll(group.getStations());
			}
		}
		if (this.tiles.isEmpty() && !loaded) {
			LoaderService.ProtocolLoader.loadStationGroups();
		}
		// Reads as loading until an arrival has been handled; only after that can an empty grid
		// mean there is nothing.
		this.emptyView.setText(loaded ? R.string.episode_list_empty : R.string.loading);
		this.emptyView.setVisibility(this.tiles.isEmpty() ? View.VISIBLE : View.GONE);
		this.adapter.notifyDataSetChanged();
		// Runs on a later main-thread turn, after this call has returned and the adapter has been
		// told of the change.
		this.gridView.post(new StationGroupsFragment$3(this));
	}

	/** A group's tile opens its stations, a station's tile its podcasts; Back comes here again. */
	private void onTileClick(int position) {
		// Kept so that saved state, and coming Back to this page, keep the clicked position.
		this.selectedPosition = position;
		Object tile = this.tiles.get(position);
		Bundle args = new Bundle();
		Fragment page;
		if (tile instanceof Category) {
			Category group = (Category) tile;
			args.putLong("groupId", group.getId());
			args.putString("groupName", group.getName());
			page = newInstance(args);
		} else {
			Station station = (Station) tile;
			args.putLong("stationId", station.getStationId());
			args.putLong("listId", station.getListId());
			args.putString("stationName", station.getListName());
			page = StationFragment.newInstance(args);
		}
		// The new page replaces this one in the same container; the back-stack entry brings this
		// page back on Back.
		getFragmentManager().beginTransaction().replace(getId(), page, page.getClass().getName()).addToBackStack(page.getClass().getName()).commit();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the activity is not a LaunchContainer; onStart relies on
		// host to set the title.
		this.host = LaunchContainer.class.cast(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			this.groupId = getArguments().getLong("groupId", 0L);
			this.groupName = getArguments().getString("groupName");
		}
		if (savedInstanceState != null) {
			// Arguments decide the mode, while the saved state brings back only the clicked
			// position.
			this.selectedPosition = savedInstanceState.getInt("selectedPosition", 0);
		}
		this.imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.station_groups_fragment, container, false);
		this.gridView = (GridView) view.findViewById(R.id.station_groups_grid);
		this.emptyView = (TextView) view.findViewById(R.id.station_groups_empty);
		// The column count is set before the grid is laid out, since getCellSize divides by it: 3
		// when cr.a().ae() is true, 2 otherwise.
		this.gridView.setNumColumns(cr.a().ae() ? 3 : 2);
		// The adapter outlives the view and is set again on each newly made grid.
		this.gridView.setAdapter(this.adapter);
		this.gridView.setOnItemClickListener((parent, tile, position, id) -> onTileClick(position));
		this.layoutListener = new StationGroupsFragment$2(this);
		this.gridView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
		return view;
	}

	@Override
	public void onDestroyView() {
		// The listener is removed before gridView is dropped; nulling gridView makes a late
		// refreshGroups return early.
		this.gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
		this.gridView = null;
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		this.groupsReceiver.registerLocalReceiver();
		// The receiver is registered first, so the groups that loadStationGroups brings back reach
		// refreshGroups(true) through StationGroupsFragment$1.
		refreshGroups(false);
		// Only the top level marks the browse section as selected; a group page shows the group's
		// name as its title.
		if (this.groupId == 0L) {
			this.host.setTitle(getString(R.string.section_browse));
			this.host.setSelectedSection(LaunchContainer.SECTION_BROWSE);
		} else {
			this.host.setTitle(this.groupName);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every time the page returns to the front, any open navigation drawer is asked to close.
		StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
	}

	@Override
	public void onStop() {
		this.groupsReceiver.unregisterLocalReceiver();
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedPosition", this.selectedPosition);
	}

	/** The tiles: a group's or a station's image and name. */
	final class TileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return StationGroupsFragment.this.tiles.size();
		}

		@Override
		public Object getItem(int position) {
			return StationGroupsFragment.this.tiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they stay valid only until the next refresh reorders the
			// tiles.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = (convertView != null) ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.station_group_item, parent, false);
			Object tile = getItem(position);
			// Groups and stations give their name and image through different getters.
			String name = (tile instanceof Category) ? ((Category) tile).getName() : ((Station) tile).getName();
			String image = (tile instanceof Category) ? ((Category) tile).getThumb() : ((Station) tile).getImageUrl();
			((TextView) view.findViewById(R.id.station_group_name)).setText(name);
			NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.station_group_image);
			// The default icon shows while the image loads, and when the URL is null.
			imageView.setDefaultImageResId(R.drawable.default_category_icon);
			imageView.setImageUrl(image, StationGroupsFragment.this.imageLoader);
			return view;
		}
	}
}
