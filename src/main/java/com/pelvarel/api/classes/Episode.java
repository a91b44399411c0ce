/*
 * Holds one episode's metadata and playback state as a mutable bean, filled by setters and by
 * setFeed, which copies the feed's id, name, flags and group name into the episode. Display
 * helpers turn pubDate, stored in dateTimeFormat's layout, into relative dates and a
 * status-plus-date span. updateHeardStatus saves a heard-status change through PlaylistStore, then
 * notifies playback, starts the post service and broadcasts an intent, in that order. Static
 * comparators order episode lists, and most of them break ties with the sortKey date order.
 */
package com.pelvarel.api.classes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.cr;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;

import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.ColorPalette;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"IfMayBeConditional"})
public class Episode
{
	private static final String TAG = Episode.class.getSimpleName();

	// Parses pubDate only after a time zone offset has been appended, as getRelativeDate and
	// parseDate do.
	public final static SimpleDateFormat dateWithZoneFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	// The default pubDate is the construction time in this layout, so getPubDateDigits can slice
	// fixed character positions from it.
	public final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	public enum Source
	{
		/**
		 * isAd treats AdInternal and AdExternal as ads, and that also makes isDeleted true.
		 */
		Playlists, Headlines, BreakingNews, Recos, AlertQueueRecos, RecoPlaylist, Social, WhatsHotSubGenre, WhatsNewSubGenre, AdInternal, AdExternal, NewUserTile, NewUserFeed, NewUserWelcome, NewUserPodcastImport, GeoCard
	}


	private long id = 0;

	private String title = "";
	private String description = "";
	private String station = "";
	private String url = "";
	private String localFile = "";
	private int quality = 0;
	private String guid = "";

	// -1 means unset; isClip is true only once stopTime is above zero.
	private int startTime = -1;
	private int stopTime = -1;
	private int downloadState = 0;
	private int heardStatus = 0;
	private String pubDate = dateTimeFormat.format(new Date());
	// byDateDesc drops the first character and compares the remaining 19 as strings, so digit keys
	// of equal length sort in numeric order.
	private String sortKey = "00000000000000000000";
	private String sortTitle = "";
	private int statusCode = 0;

	private long newsItemId = 0;
	private long overrideFeedId = 0;

	private boolean premium;
	private String subscriptionUrl;

	private long durationMs = 0;
	private int progressPercent = 0;

	private Podcast feed = null;
	private Source source;
	private String sourceTitle;
	private String sourceLogo;

	private String artUrl;
	private String coverUrl;
	private Bitmap bitmap;
	private String statusText = "";
	private boolean flagged = false;
	private boolean visible = true;
	private String error = null;

	private long feedId = 0;
	private int slot = 0;

	// source_url column
	private String sourceUrl;
	// 0 not downloaded, 1 downloaded, 2 download failed; filled in by PlaylistStore
	private int downloadStatus = 0;

	public Episode()
	{
	}

	public Episode(long id)
	{
		setId(id);
	}

	// Goes through the setters, so a null title or description is stored as "".
	public Episode(long id, String title, String description, String url, String altFile)
	{
		setId(id);
		setTitle(title);
		setDescription(description);
		setUrl(url);
		setAltFile(altFile);
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	private String label = "";

	private String altTitle = "";
	private String altFile = "";

	private int heardDirection = 0;

	private boolean loaded = false;

	public boolean isLoaded()
	{
		return loaded;
	}

	public long getPlayPosition()
	{
		return playPosition;
	}

	// Stays -1 until setPlayPosition is called.
	private long playPosition = -1;

	public int getStartTime()
	{
		return startTime;
	}

	public int getStopTime()
	{
		return stopTime;
	}

	public long getNewsItemId()
	{
		return newsItemId;
	}

	public boolean hasNewsItemId()
	{
		return newsItemId != 0;
	}

	public long getFeedId()
	{
		return feedId;
	}

	public long getEffectiveFeedId()
	{
		// A non-zero override wins. Zero means no override, and with no feed the feed id is
		// returned.
		if(overrideFeedId != 0)
			return overrideFeedId;

		// An attached feed supplies its effective id, which may differ from the podcast id that
		// setFeed copied into feedId.
		Podcast podcast = getFeed();
		return (podcast != null) ? podcast.getEffectiveId() : feedId;
	}

	public String getSortTitle()
	{
		return sortTitle;
	}

	public boolean isFlagged()
	{
		return flagged;
	}

	// an ad (the service's "deleted" item: not downloaded, not tracked as heard, shown as an advertisement)
	public boolean isDeleted()
	{
		return deleted || isAd();
	}

	public String getError()
	{
		return error;
	}

	public boolean hasError()
	{
		return !TextUtils.isEmpty(error);
	}

	public boolean isVisible()
	{
		return visible;
	}

	public boolean isSubscriptionAvailable()
	{
		// Both subscription checks key on the "subscriptionLogin" substring, so a non-empty URL is
		// either available or locked, and a null or empty one is neither.
		return (!TextUtils.isEmpty(subscriptionUrl) && !subscriptionUrl.contains("subscriptionLogin"));
	}

	public boolean isSubscriptionLocked()
	{
		if (TextUtils.isEmpty(subscriptionUrl))
			return false;
		else
			return subscriptionUrl.contains("subscriptionLogin");
	}

	public boolean isPremium()
	{
		return premium;
	}

	public String getSubscriptionUrl()
	{
		return subscriptionUrl;
	}

	public String getArtUrl()
	{
		return artUrl;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public String getCoverUrl()
	{
		return coverUrl;
	}

	public boolean hasCover()
	{
		// A local file alone counts as a cover, matching getCoverOrFile, which falls back to the
		// local file path when coverUrl is empty.
		return !TextUtils.isEmpty(coverUrl) || hasLocalFile();
	}

	public String getCoverOrFile()
	{
		return (!TextUtils.isEmpty(coverUrl)) ? coverUrl : getLocalFile();
	}

	public long getDurationMs()
	{
		return durationMs;
	}

	public Podcast getFeed()
	{
		return feed;
	}

	// Returns the value it was given, so a caller can set the flag and test it in one expression.
	public boolean setPlaying(boolean playing)
	{
		this.playing = playing;
		return playing;
	}

	private boolean playing = false;

	public int getRetries()
	{
		return retries;
	}

	public boolean hasRetries()
	{
		return retries > 0;
	}

	private int retries = 0;

	public Source getSource()
	{
		return source;
	}

	public void setSource(Source source)
	{
		this.source = source;
	}

	public String getSourceTitle()
	{
		return sourceTitle;
	}

	public String getSourceLogo()
	{
		return sourceLogo;
	}

	public String getStatusText()
	{
		return statusText;
	}

	// Builds the status text, then a dash in one of two greys chosen by the cr.a().c() flag, then
	// the uncoloured relative date from getRelativeDate.
	public CharSequence buildTitleSpan()
	{
		boolean dark = cr.a().c();

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(getStatusText());

		// pos marks where the dash starts, so the colour span covers the dash only and not the
		// status text or the date.
		int pos = builder.length();
		builder.append(StitcherApp.getContext().getString(R.string.LBL_dash));
		builder.setSpan(new ForegroundColorSpan(StitcherApp.getContext().getResources().getColor(dark ? R.color.ctr_grey_4A4A4A : R.color.ctr_grey_4A)), pos, builder.length(), 0);
		builder.append(getRelativeDate());

		return builder;
	}

	public int getProgressPercent()
	{
		return progressPercent;
	}

	public void setProgressPercent(int progressPercent)
	{
		this.progressPercent = progressPercent;
	}

	public void setDownloadState(int downloadState)
	{
		this.downloadState = downloadState;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setLocalFile(String localFile)
	{
		this.localFile = localFile;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public int getDownloadState()
	{
		return downloadState;
	}

	public void setQuality(int quality)
	{
		this.quality = quality;
	}

	public void setPlayPosition(long playPosition)
	{
		this.playPosition = playPosition;
	}

	public void setDurationMs(long durationMs)
	{
		this.durationMs = durationMs;
	}

	public void setTitle(String title)
	{
		this.title = title != null ? title : "";
	}

	public void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
	}

	public String getUrl()
	{
		return url;
	}

	// statusText is only ever refreshed here, so it stays in step with the code only when this
	// setter is used.
	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
		statusText = ColorPalette.getStatusLabel(statusCode);
	}

	public void setNewsItemId(long newsItemId)
	{
		this.newsItemId = newsItemId;
	}

	public void setDescription(String description)
	{
		this.description = description != null ? description : "";
	}

	private boolean deleted = false;

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	public String getLocalFile()
	{
		return localFile;
	}

	public void setHeardStatus(int heardStatus)
	{
		this.heardStatus = heardStatus;
	}

	public void setFeedId(long feedId)
	{
		this.feedId = feedId;
	}

	public void setAltFile(String alternateFile)
	{
		this.altFile = alternateFile;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof Episode)
		{
			Episode episode = (Episode) obj;
			// After its heard status changes, an episode no longer equals its earlier copy, so
			// lookups by equals miss it; indexOf matches on id alone.
			return episode.getId() == id && episode.getHeardStatus() == heardStatus;
		}
        else
			return false;
	}

	public String getTitle()
	{
		return title;
	}

	public void setHeardDirection(int heardDirection)
	{
		this.heardDirection = heardDirection;
	}

	public void setOverrideFeedId(long overrideFeedId)
	{
		this.overrideFeedId = overrideFeedId;
	}

	public void setStation(String station)
	{
		this.station = station;
	}

	public void setPremium(boolean premium)
	{
		this.premium = premium;
	}

	public String getDescription()
	{
		return description;
	}

	public void setStartTime(int startTime)
	{
		this.startTime = startTime;
	}

	public void setAltTitle(String alternateTitle)
	{
		this.altTitle = alternateTitle;
	}

	public long getId()
	{
		return id;
	}

	public void setStopTime(int stopTime)
	{
		this.stopTime = stopTime;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	// Overwrites feedId, sortTitle, flagged, visible and error, so any of these set earlier are
	// lost; call setFeed first if the separate setters should win. A null feed clears them and
	// also hides the episode.
	public void setFeed(Podcast feed)
	{
		this.feed = feed;

		if (feed == null)
		{
			setFeedId(0);

			setSortTitle(null);
			setFlagged(false);
			setVisible(false);

			setError(null);
		}
		else
		{
			setFeedId(feed.getPodcastId());

			setSortTitle(feed.getName());
			setFlagged(feed.isExpanded());
			setVisible(feed.isFresh());

			// A group name becomes the error, which makes hasError and isLive true, so
			// updateHeardStatus skips such episodes.
			setError(feed.getGroupName());
			// A feed with a group name (its live URL) passes its bitrate on as the quality.
			if (feed.hasGroupName())
				setQuality(feed.getRank());
		}
	}

	public void setSlot(int slot)
	{
		this.slot = slot;
	}

	public void setPubDate(String pubDate)
	{
		this.pubDate = pubDate;
	}

	public boolean isFeedAvailable()
	{
		return feed != null && feed.isUpdated();
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setRetries(int retries)
	{
		this.retries = retries;
	}

	public void setSortKey(String sortKey)
	{
		this.sortKey = sortKey;
	}

	public String getAltFile()
	{
		return altFile;
	}

	public String getStation()
	{
		return station;
	}

	public String getAltTitle()
	{
		return altTitle;
	}

	public void setSortTitle(String sortTitle)
	{
		this.sortTitle = sortTitle != null ? sortTitle : "";
	}

	// Falls back from altTitle to altFile to the feed's artwork URL, and returns null when all are
	// empty and no feed is set.
	public String getDisplayName()
	{
		if(!TextUtils.isEmpty(altTitle))
			return altTitle;

		if(!TextUtils.isEmpty(altFile))
			return altFile;

		return feed == null ? null : feed.getArtworkUrl();
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public String getGuid()
	{
		return guid;
	}

	public void setSubscriptionUrl(String subscriptionUrl)
	{
		this.subscriptionUrl = subscriptionUrl;
	}

	public int getQuality()
	{
		return quality;
	}

	public void setArtUrl(String artUrl)
	{
		this.artUrl = artUrl;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setCoverUrl(String coverUrl)
	{
		this.coverUrl = coverUrl;
	}

	public String getPubDate()
	{
		return pubDate;
	}

	public void setSourceTitle(String sourceTitle)
	{
		this.sourceTitle = sourceTitle;
	}

	public String getSortKey()
	{
		return sortKey;
	}

	public void setSourceLogo(String sourceLogo)
	{
		this.sourceLogo = sourceLogo;
	}

	public String getPubDateDigits()
	{
		try
		{
			String tmp = getPubDate();
			// Skips the separator characters, so "yyyy-MM-dd HH:mm:ss" becomes the 14 digits
			// "yyyyMMddHHmmss". A null or shorter pubDate throws and is answered with 14 zeros.
			return tmp.substring(0, 4) + tmp.substring(5, 7) + tmp.substring(8, 10) + tmp.substring(11, 13) + tmp.substring(14, 16) + tmp.substring(17, 19);
		}
		catch(Exception e)
		{
			return "00000000000000";
		}
	}

	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append('{').append(getClass().getSimpleName());
		// Prints id and newsItemId joined by a dot; "por" labels the sortKey.
		str.append(" id = ").append(id).append('.').append(newsItemId);
		str.append(" : ").append("retries = ").append(retries);
		str.append(" : ").append("por = ").append(sortKey);
		str.append(" : ").append("heard = ").append(heardStatus);
		str.append(" : ").append("name = ").append(title);
		str.append(" : ").append("file = ").append(localFile);
		str.append(" : ").append("URL = ").append(url);
		str.append(" }");

		return str.toString();
	}

	public String getRelativeDate()
	{
		String str = getPubDate();

		try
		{
			// The minute resolution and 7-day transition make dates within a week relative and
			// older ones absolute with the time shown. On a parse failure the error is logged and
			// the raw pubDate is returned.
			Date date = dateWithZoneFormat.parse(str + StitcherApp.getTimeZoneOffset());
			return DateUtils.getRelativeDateTimeString(StitcherApp.getContext(), date.getTime(), DateUtils.MINUTE_IN_MILLIS, 7 * DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME).toString();
		}
		catch(Exception e)
		{
			StitcherLogger.e(TAG, e);
			return str;
		}
	}

	public boolean hasLocalFile()
	{
		return !TextUtils.isEmpty(localFile);
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public int getHeardDirection()
	{
		return heardDirection;
	}

	public void markHeard()
	{
		// heardDirection is 1 after markHeard and -1 after markUnheard; it starts at 0. getRating,
		// thumbsUp and thumbsDown reuse it.
		heardDirection = 1;
	}

	public void markUnheard()
	{
		heardDirection = -1;
	}

	// Accepts an Episode or a Long id. Any other object, null, or id 0 gives -1, as does a null
	// list. A linear scan returns the first index whose id matches.
	public static int indexOf(Object obj, List<? extends Episode> episodes)
	{
		long id = 0;
		if(obj instanceof Episode)
			id = Episode.class.cast(obj).getId();
		else if(obj instanceof Long)
			id = Long.class.cast(obj);

		if(id != 0 && episodes != null)
			for(int i = 0; i < episodes.size(); i++)
				if(episodes.get(i).getId() == id)
					return i;

		return -1;
	}

	public static void updateHeardStatus(long stationId, long listId, Episode episode, int num)
	{
		if(episode == null)
			return;

		// Passes the episode's download state as both the start and the stop time, with sync on; a
		// null episode returns before it is dereferenced.
		updateHeardStatus(stationId, listId, episode, num, episode.getDownloadState(), episode.getDownloadState(), true);
	}

	public static void updateHeardStatus(long stationId, long listId, Episode episode, int num, int startTime, int stopTime, boolean sync)
	{
		// Episodes with no feed, ads and deleted episodes, and live episodes (error set) are
		// skipped, so nothing is stored, posted or broadcast for them.
		if(episode == null || episode.getFeed() == null || episode.isDeleted() || episode.hasError())
			return;

		// The episode and its feed are stored before the status-specific update below.
		PlaylistStore.getInstance().updateEpisode(episode, num);

		PlaylistStore.getInstance().updatePodcast(episode.getFeed());

		switch(episode.getHeardStatus())
		{
			// Status 0 resets the download state and then falls through to the same heard update
			// as status 1. Any status other than 0 to 2 returns after the stores, with no
			// notification.
			case 0:
				episode.setDownloadState(0);
			case 1:
				PlaylistStore.getInstance().updateHeardEpisode(episode);
				break;
			case 2:
				PlaylistStore.getInstance().updatePartlyHeardEpisode(episode);
				break;
			default:
				return;
		}

		// With sync false only the playback notification is skipped; the post and the broadcast
		// still go out.
		if(sync)
			PlaybackService.onEpisodeUpdated(episode);

		Intent intent = new Intent(StitcherApp.getContext(), PostService.class);
		intent.setAction("UPDATE_HEARD_STATUS");
		intent.putExtra("stationId", stationId);
		intent.putExtra("listId", listId);
		// The post carries the feed's effective id, while the broadcast below carries its podcast
		// id.
		intent.putExtra("feedId", episode.getFeed().getEffectiveId());
		intent.putExtra("episodeId", episode.getId());
		intent.putExtra("heardStatus", episode.getHeardStatus());
		intent.putExtra("premium", episode.isSubscriptionAvailable());
		intent.putExtra("startTime", startTime);
		intent.putExtra("stopTime", stopTime);
		StitcherApp.launchService(intent);

		Intent intent2 = new Intent("EPISODE_HEARD_STATUS_UPDATED");
		intent2.putExtra("stationId", stationId);
		intent2.putExtra("listId", listId);
		intent2.putExtra("feedId", episode.getFeed().getPodcastId());
		intent2.putExtra("episodeId", episode.getId());
		intent2.putExtra("heardStatus", episode.getHeardStatus());

		StitcherApp.broadcastIntent(intent2);

		if(13L == stationId)
			PlaylistStore.getInstance().refreshList(13L, 0L);
	}

	public static Date parseDate(String value)
	{
		try
		{
			if(!TextUtils.isEmpty(value))
			{
				// missing time parts are filled in from the epoch default
				value = value.trim();
				// Cuts to 19 characters, then appends the tail of the epoch template plus the
				// offset. A 10-character date-only value therefore gets " 00:00:00" and the
				// offset. Empty input, or input that fails to parse, returns null; parse failures
				// are also logged.
				value = value.substring(0, Math.min(19, value.length()));
				String tmp = "1970-01-01 00:00:00" + StitcherApp.getTimeZoneOffset();
				return dateWithZoneFormat.parse(value + tmp.substring(value.length()));
			}
		}
		catch(Exception e)
		{
			StitcherLogger.e(TAG, e);
		}

		return null;
	}

	// Members named after the columns they come from (see EpisodeCursor) and the names the
	// playback code uses for them.

	public int getHeardStatus()
	{
		return heardStatus;
	}

	// Stores the source_url column.
	public void setX(String sourceUrl)
	{
		this.sourceUrl = sourceUrl;
	}

	public String getSourceUrl()
	{
		return sourceUrl;
	}

	public int getDownloadStatus()
	{
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus)
	{
		this.downloadStatus = downloadStatus;
	}

	// image_url column
	public String getImageUrl()
	{
		return altTitle;
	}

	// thumbnail column
	public String getThumbnailUrl()
	{
		return altFile;
	}

	// image_file column: the name of the downloaded episode image
	public String getMediaImageFileName()
	{
		return station;
	}

	public String getMediaUrl()
	{
		return url;
	}

	// file column: the downloaded audio file
	public String getAudioFileName()
	{
		// Returns an empty or null value unchanged; otherwise returns only the last path segment
		// of localFile.
		return TextUtils.isEmpty(localFile) ? localFile : new java.io.File(localFile).getName();
	}

	public boolean isAd()
	{
		return source == Source.AdInternal || source == Source.AdExternal;
	}

	// a clip has its own end marker
	public boolean isClip()
	{
		return stopTime > 0;
	}

	// played from its local file only, with no stream behind it
	public boolean isLocalOnly()
	{
		return TextUtils.isEmpty(url) && hasLocalFile();
	}

	// auth_required column as a number
	public int getAuthType()
	{
		// 1 for premium episodes, 0 otherwise.
		return premium ? 1 : 0;
	}

	public String getAuthMethod()
	{
		return subscriptionUrl;
	}

	// duration column
	public int getDuration()
	{
		return statusCode;
	}

	public int getEndTime()
	{
		return stopTime;
	}

	public String getFeedName()
	{
		return sortTitle;
	}

	public boolean isFavorite()
	{
		return flagged;
	}

	public boolean isSkippable()
	{
		return visible;
	}

	// liveUrl column
	public boolean isLive()
	{
		// setFeed fills error from the feed's group name, so a feed with one marks its episodes
		// live.
		return hasError();
	}

	public int getBitrate()
	{
		return quality;
	}

	public String getAlbumArt()
	{
		return getDisplayName();
	}

	// episode_rating column
	public int getRating()
	{
		return heardDirection;
	}

	public void thumbsUp()
	{
		markHeard();
	}

	public void thumbsDown()
	{
		markUnheard();
	}

	public String getInfoUrl()
	{
		return guid;
	}

	public String getDateString()
	{
		return pubDate;
	}

	// the feed id the usage posts report
	public long getUsageFeedId()
	{
		return getEffectiveFeedId();
	}

	// offset column: the bookmark in seconds
	public void setBookmark(int offset)
	{
		// Stored in downloadState, so getDownloadState afterwards returns this offset.
		setDownloadState(offset);
	}

	public static void updateStatus(long stationId, long listId, Episode episode, int num)
	{
		// Plain alias of the four-argument updateHeardStatus.
		updateHeardStatus(stationId, listId, episode, num);
	}





	// sort orders

	public static final Comparator<Episode> byId = new Comparator<Episode>()
	{
		// A null episode counts as id 0. Explicit comparisons avoid the int overflow that
		// subtracting two longs could cause.
		public int compare(Episode lhs, Episode rhs)
		{
			long id1 = lhs == null ? 0 : lhs.getId();
			long id2 = rhs == null ? 0 : rhs.getId();

			if(id1 < id2)
				return -1;
			else if(id1 > id2)
				return 1;
			else
				return 0;
		}
	};

	// Newest first. A null episode or a null or empty sortKey throws on substring and is replaced
	// by 19 zeros, so such episodes sort last.
	public static final Comparator<Episode> byDateDesc = new Comparator<Episode>()
	{
		@Override
		public int compare(Episode lhs, Episode rhs)
		{
			String s1, s2;

			try
			{
				s1 = lhs.sortKey.substring(1);
			}
			catch(Exception e)
			{
				s1 = "00000000000000000000".substring(1);
			}

			try
			{
				s2 = rhs.sortKey.substring(1);
			}
			catch(Exception e)
			{
				s2 = "00000000000000000000".substring(1);
			}

			return s1.compareTo(s2) * -1;
		}
	};

	// Oldest first: the exact inverse of byDateDesc, including where null keys land.
	public static final Comparator<Episode> byDateAsc = new Comparator<Episode>()
	{
		@Override
		public int compare(Episode lhs, Episode rhs)
		{
			return byDateDesc.compare(lhs, rhs) * -1;
		}
	};

	// Lower heard status first; ties are newest first. A null episode counts as status 0.
	public static final Comparator<Episode> byHeardStatus = new Comparator<Episode>()
	{
		@Override
		public int compare(Episode lhs, Episode rhs)
		{
			int v1 = lhs == null ? 0 : lhs.getHeardStatus();
			int v2 = rhs == null ? 0 : rhs.getHeardStatus();

			if(v1 < v2)
				return -1;
			if(v1 > v2)
				return 1;

			return byDateDesc.compare(lhs, rhs);
		}
	};

	// Higher status code first, ties newest first; a null episode counts as 0.
	public static final Comparator<Episode> byStatusDesc = new Comparator<Episode>()
	{
		@Override
		public int compare(Episode lhs, Episode rhs)
		{
			int v1 = lhs == null ? 0 : lhs.getStatusCode();
			int v2 = rhs == null ? 0 : rhs.getStatusCode();

			if(v1 < v2)
				return 1;
			if(v1 > v2)
				return -1;

			return byDateDesc.compare(lhs, rhs);
		}
	};

	// Lower status code first, ties newest first.
	public static final Comparator<Episode> byStatus = new Comparator<Episode>()
	{
		@Override
		public int compare(Episode lhs, Episode rhs)
		{
			int v1 = lhs == null ? 0 : lhs.getStatusCode();
			int v2 = rhs == null ? 0 : rhs.getStatusCode();

			if(v1 < v2)
				return -1;
			if(v1 > v2)
				return 1;

			return byDateDesc.compare(lhs, rhs);
		}
	};

	// Lower progress first; ties are oldest first, unlike the descending variant.
	public static final Comparator<Episode> byProgress = new Comparator<Episode>()
	{
		@Override
		public int compare(Episode lhs, Episode rhs)
		{
			int v1 = lhs == null ? 0 : lhs.getProgressPercent();
			int v2 = rhs == null ? 0 : rhs.getProgressPercent();

			if(v1 < v2)
				return -1;
			if(v1 > v2)
				return 1;

			return byDateAsc.compare(lhs, rhs);
		}
	};

	// Higher progress first, ties newest first.
	public static final Comparator<Episode> byProgressDesc = new Comparator<Episode>()
	{
		@Override
		public int compare(Episode lhs, Episode rhs)
		{
			int v1 = lhs == null ? 0 : lhs.getProgressPercent();
			int v2 = rhs == null ? 0 : rhs.getProgressPercent();

			if(v1 < v2)
				return 1;
			if(v1 > v2)
				return -1;

			return byDateDesc.compare(lhs, rhs);
		}
	};

	// An episode without a local file scores 0 and one with a file scores 1, so in ascending order
	// those without a file come first; ties are newest first.
	public static final Comparator<Episode> byLocalFirst = new Comparator<Episode>()
	{
		@Override
		public int compare(Episode lhs, Episode rhs)
		{
			int v1 = (lhs != null) && lhs.hasLocalFile() ? 1 : 0;
			int v2 = (rhs != null) && rhs.hasLocalFile() ? 1 : 0;

			if(v1 < v2)
				return -1;
			if(v1 > v2)
				return 1;

			return byDateDesc.compare(lhs, rhs);
		}
	};

	public static final Comparator<Episode> bySortTitle = new Comparator<Episode>()
	{
		@Override
		public int compare(Episode lhs, Episode rhs)
		{
			// Null episodes and null titles compare as "", and String.compareTo is case-sensitive;
			// equal titles fall back to newest first.
			String s1 = (lhs != null) && (lhs.getSortTitle() != null) ? lhs.getSortTitle() : "";
			String s2 = (rhs != null) && (rhs.getSortTitle() != null) ? rhs.getSortTitle() : "";

			int val = s1.compareTo(s2);
			return (val != 0) ? val : byDateDesc.compare(lhs, rhs);
		}
	};
}
