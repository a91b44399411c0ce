package com.pelvarel.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.app.R;

import java.util.List;

/**
 * One station's lineup: its name, then a row of its podcasts' tiles. The view is tagged with the
 * station's list id, so a screen can find it again when that list is loaded.
 */
public class StationLineupView extends LinearLayout {

	/** Taps on the station's name and on its podcasts. */
	public interface ActionListener {
		void onStationClick(Station station);

		void onPodcastClick(Podcast podcast);
	}

	private ActionListener listener;
	private ImageLoader imageLoader;
	private Station station;
	private TextView titleView;
	private LinearLayout podcastRow;

	public StationLineupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/** Shows the station and its podcasts; an earlier binding's views are replaced. */
	public void bind(ActionListener listener, ImageLoader imageLoader, Station station, List<Podcast> podcasts) {
		this.listener = listener;
		this.imageLoader = imageLoader;
		this.station = station;
		setTag(Long.valueOf(station.getListId()));
		removeAllViews();

		int padding = dp(8);
		this.titleView = new TextView(getContext());
		this.titleView.setPadding(padding, padding, padding, padding);
		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		this.titleView.setOnClickListener(view -> this.listener.onStationClick(this.station));
		addView(this.titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		HorizontalScrollView scroller = new HorizontalScrollView(getContext());
		this.podcastRow = new LinearLayout(getContext());
		this.podcastRow.setOrientation(HORIZONTAL);
		scroller.addView(this.podcastRow);
		addView(scroller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setItems(podcasts, station);
	}

	/** Shows these podcasts; info, when given, brings the station's name up to date. */
	public void setItems(List<Podcast> podcasts, Station info) {
		if (this.podcastRow == null) {
			return;
		}
		this.titleView.setText((info != null) ? info.getName() : this.station.getName());
		this.podcastRow.removeAllViews();
		if (podcasts == null) {
			return;
		}
		int size = dp(96);
		for (final Podcast podcast : podcasts) {
			LinearLayout tile = new LinearLayout(getContext());
			tile.setOrientation(VERTICAL);
			tile.setPadding(dp(4), 0, dp(4), dp(8));
			NetworkImageView image = new NetworkImageView(getContext());
			image.setDefaultImageResId(R.drawable.generic_icon_trans);
			image.setImageUrl(podcast.getThumbnailUrl(), this.imageLoader);
			tile.addView(image, new LayoutParams(size, size));
			TextView name = new TextView(getContext());
			name.setMaxLines(2);
			name.setText(podcast.getName());
			tile.addView(name, new LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
			tile.setOnClickListener(view -> this.listener.onPodcastClick(podcast));
			this.podcastRow.addView(tile);
		}
	}

	/** Neighbouring lineups take turns with the two backgrounds. */
	public void setAlternateBackground(boolean alternate) {
		setBackgroundColor(getResources().getColor(alternate ? R.color.stitcher_background_light : R.color.background_color));
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
