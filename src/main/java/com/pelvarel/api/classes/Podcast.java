/*
 * Models a podcast feed: its ids, display fields, and the lists of episodes, queued episodes and
 * seasons it holds. The podcast id and an optional explicit id give getEffectiveId, which copy,
 * the refresh id and the LID mode of Playlist2 use. Methods that change the episode or season list
 * lock on that list and skip entries already present. Static comparators order podcasts by id,
 * name, cache flag or first episode through the Episode comparators, and a block of alias getters
 * exposes the same fields under the names screens and loaders use. Group lookup, the latest
 * episode and episode labels rely on the shared PlaylistStore.
 */
package com.pelvarel.api.classes;

import android.support.v7.cr;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.ColorPalette;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Podcast implements Cloneable {
    /**
     * Null podcasts count as id 0; ids are compared rather than subtracted, so large ids cannot
     * overflow the result.
     */
    public static final Comparator<Podcast> idComparator = new Comparator<Podcast>() {
	    @Override public int compare(final Podcast itemA, final Podcast itemB) {
		long x = (itemA == null) ? 0 : itemA.getPodcastId();
		long y = (itemB == null) ? 0 : itemB.getPodcastId();
		if ( x < y) return -1;
		if ( x > y) return 1;
		return 0;
	    }
	};
    /**
     * Orders by each podcast's first held episode using Episode.byDateDesc; a null podcast or an
     * empty episode list passes null to that comparator.
     */
    public static final Comparator<Podcast> firstEpisodeDateDescComparator = new Comparator<Podcast>() {
	    @Override public int compare(final Podcast itemA, final Podcast itemB) {
		final Episode x = (itemA == null || itemA.getEpisodes().isEmpty()) ? null : itemA.getEpisodes().get(0);
		final Episode y = (itemB == null || itemB.getEpisodes().isEmpty()) ? null : itemB.getEpisodes().get(0);
		return Episode.byDateDesc.compare(x, y);
	    }
	};
    /**
     * Same first-episode lookup, handed to Episode.byDateAsc.
     */
    public static final Comparator<Podcast> firstEpisodeDateAscComparator = new Comparator<Podcast>() {
	    @Override public int compare(final Podcast itemA, final Podcast itemB) {
		final Episode x = (itemA == null || itemA.getEpisodes().isEmpty()) ? null : itemA.getEpisodes().get(0);
		final Episode y = (itemB == null || itemB.getEpisodes().isEmpty()) ? null : itemB.getEpisodes().get(0);
		return Episode.byDateAsc.compare(x, y);
	    }
	};
    /**
     * Same first-episode lookup, handed to Episode.byHeardStatus.
     */
    public static final Comparator<Podcast> firstEpisodeHeardStatusComparator = new Comparator<Podcast>() {
	    @Override public int compare(final Podcast itemA, final Podcast itemB) {
		final Episode x = (itemA == null || itemA.getEpisodes().isEmpty()) ? null : itemA.getEpisodes().get(0);
		final Episode y = (itemB == null || itemB.getEpisodes().isEmpty()) ? null : itemB.getEpisodes().get(0);
		return Episode.byHeardStatus.compare(x, y);
	    }
	};
    /**
     * Same first-episode lookup, handed to Episode.byStatus.
     */
    public static final Comparator<Podcast> firstEpisodeStatusComparator = new Comparator<Podcast>() {
	    @Override public int compare(final Podcast itemA, final Podcast itemB) {
		final Episode x = (itemA == null || itemA.getEpisodes().isEmpty()) ? null : itemA.getEpisodes().get(0);
		final Episode y = (itemB == null || itemB.getEpisodes().isEmpty()) ? null : itemB.getEpisodes().get(0);
		return Episode.byStatus.compare(x, y);
	    }
	};
    /**
     * Same first-episode lookup, handed to Episode.byStatusDesc.
     */
    public static final Comparator<Podcast> firstEpisodeStatusDescComparator = new Comparator<Podcast>() {
	    @Override public int compare(final Podcast itemA, final Podcast itemB) {
		final Episode x = (itemA == null || itemA.getEpisodes().isEmpty()) ? null : itemA.getEpisodes().get(0);
		final Episode y = (itemB == null || itemB.getEpisodes().isEmpty()) ? null : itemB.getEpisodes().get(0);
		return Episode.byStatusDesc.compare(x, y);
	    }
	};
    /**
     * Uncached podcasts (0) sort before cached ones (1); within the same cache state the
     * first-episode date, newest first, decides.
     */
    public static final Comparator<Podcast> cachedFirstComparator = new Comparator<Podcast>() {
	    @Override public int compare(final Podcast itemA, final Podcast itemB) {
		final int x = (itemA != null && itemA.isCached()) ? 1 : 0;
		final int y = (itemB != null && itemB.isCached()) ? 1 : 0;
		if ( x < y) return -1;
		if ( x > y) return 1;
		return firstEpisodeDateDescComparator.compare(itemA, itemB);
	    }
	};
    /**
     * Null names compare as empty; String.compareTo is case-sensitive, so "Zed" sorts before
     * "alpha"; equal names fall back to first-episode date descending.
     */
    public static final Comparator<Podcast> titleComparator = new Comparator<Podcast>() {
	    @Override public int compare(final Podcast itemA, final Podcast itemB) {
		final String x = (itemA == null || itemA.getName() == null) ? "" : itemA.getName();
		final String y = (itemB == null || itemB.getName() == null) ? "" : itemB.getName();
		final int c = x.compareTo(y);
		return (c != 0) ? c : firstEpisodeDateDescComparator.compare(itemA, itemB);
	    }
	};
    private static final String TAG = Podcast.class.getSimpleName();
    /**
     * Position matters: assignEpisodeLabels labels by index against newCount, and the
     * first-episode comparators read index 0.
     */
    private final List<Episode> episodes;
    private final List<Episode> queuedEpisodes;
    private final List<Season> topics;
    private long podcastId = 0;
    private long latestUpdate = 0;
    private long lastDownloaded = 0;
    private String date = "";
    private boolean fresh = false;
    private String coverUrl = "";
    private long groupId = 0;
    private int sourceType = 0;
    private boolean expanded = false;
    private String groupName = null;
    private Tag group = null;
    private String name = "";
    private String author = "";
    private String description = "";
    private String title = "";
    private int rank = 0;
    private String category = "";
    private String website = "";
    private boolean cached = false;
    private int unreadCount = 0;
    private int newCount = 0;
    /**
     * explicitId only counts in getEffectiveId while this flag is true; the id constructors fill
     * explicitId without setting it.
     */
    private boolean explicitIdSet = false;
    private long explicitId = 0;
    private boolean starred = false;
    private int priority = 3;
    private boolean updated = false;
    private boolean pinned;
    private String feedUrl;
    private String webUrl;
    private String fallbackImage = "";
    private String thumbnailUrl = "";
    private String artworkUrl = "";
    private int colorId = 0;
    private String colorHex = "";
    private int listPosition = 0;
    // episodes the app already knew when a page of more episodes was requested
    private int knownEpisodeCount = 0;

    public Podcast() {
	this.episodes = new ArrayList<Episode>();
	this.queuedEpisodes = new ArrayList<Episode>();
	this.topics = new ArrayList<Season>();
    }

    /**
     * Gives both ids the same value but leaves explicitIdSet false, so getEffectiveId still
     * returns podcastId.
     */
    public Podcast(final long podcastId) {
	this();
	setPodcastId(podcastId);
	setExplicitId(podcastId);
    }

    public Podcast(final long podcastId, final String name) {
	this(podcastId);
	setName(name);
    }

    /**
     * Accepts a Podcast or a Long; any other object, an id of 0 or a null list gives -1 without
     * scanning. Returns the first index with a matching podcast id, e.g. Long 7 against ids 3, 7,
     * 7 gives 1.
     */
    public static int indexOfPodcast(final Object podcastObj, final List<? extends Podcast> podcasts) {
	final long podcastId = (podcastObj instanceof Podcast) ? Podcast.class.cast(podcastObj).getPodcastId() :
	    (podcastObj instanceof Long) ? Long.class.cast(podcastObj).longValue() : 0;
	int podcastIndex = -1;
	if ( podcastId != 0 && podcasts != null) {
	    for ( int i = 0; i < podcasts.size(); ++ i) {
		final Podcast oldPodcast = podcasts.get(i);
		if ( oldPodcast.getPodcastId() == podcastId) {
		    podcastIndex = i;
		    break;
		}
	    }
	}
	return podcastIndex;
    }

    // id2 goes into the upper 32 bits, id1 into the lower ones
    public static long combineIds(final long id1, final long id2) {
	// id1 must be non-negative and below 2^32 to keep id2 recoverable: combineIds(5, 2) is 2 << 32
	// | 5 = 8589934597, while a negative id1 sign-extends over the upper half.
	return (id2 << 32) | id1;
    }

    public boolean isStarred() { return this.starred; }

    public boolean isUpdated() { return this.updated; }

    public boolean isPinned() { return this.pinned; }

    public String getFeedUrl() { return this.feedUrl; }

    public String getWebUrl() { return this.webUrl; }

    // Sort key per episode: status letter, publish date digits, then reversed list position
    public void assignEpisodeLabels() {
	final PlaylistStore persist = PlaylistStore.getInstance();
	for ( int i = 0; i < this.episodes.size(); ++ i) {
	    final Episode episode = this.episodes.get(i);
	    // Without an explicit id, the first newCount episodes get R, the rest get F when unheard
	    // and favourite, A when unheard, and L when heard; with an explicit id every episode gets
	    // L.
	    final char outlineLabel = (! this.explicitIdSet && i < this.newCount) ? 'R' :
		(!this.explicitIdSet && !persist.isEpisodeHeard(episode)) ? (persist.isEpisodeFavorite(episode) ? 'F' : 'A') : 'L';
	    // The date digits are right-aligned in 14 characters with space padding and the suffix
	    // counts down from 99999, so the episode at index 2 ends in 99997 and earlier positions
	    // get larger suffixes.
	    episode.setSortKey(String.format(Locale.US, "%c%14s%05d",
					     outlineLabel, episode.getPubDateDigits(),
					     Math.abs(99999 - i)));
	}
    }

    public List<Episode> getEpisodes() {
	return this.episodes;
    }

    public Episode getLatestEpisode() {
	// Delegates to PlaylistStore instead of reading the held list.
	return PlaylistStore.getInstance().getLatestEpisode(this);
    }

    public List<Season> getTopics() {
	return this.topics;
    }

    public String getGroupName() {
	return this.groupName;
    }

    public boolean hasGroupName() {
	return !TextUtils.isEmpty(this.groupName);
    }

    public int getRank() {
	return this.rank;
    }

    public boolean isCached() {
	return this.cached;
    }

    public int getUnreadCount() {
	return this.unreadCount;
    }

    public boolean hasUnread() {
	return this.unreadCount > 0;
    }

    public boolean isExplicitIdSet() {
	return this.explicitIdSet;
    }

    /**
     * Example: podcast id 10 with explicit id 20 gives 20 while the flag is set and 10 otherwise.
     */
    public long getEffectiveId() {
	return (this.explicitIdSet ? this.explicitId : getPodcastId());
    }

    public int getNewCount() {
	return this.newCount;
    }

    /**
     * Appends colorHex, then the separator string in one of two colour resources chosen at
     * runtime, then the date; only the separator carries the colour span.
     */
    public CharSequence buildSpannedLabel() {
	final SpannableStringBuilder sb = new SpannableStringBuilder();
	sb.append(getColorHex());
	int start = sb.length();
	sb.append(StitcherApp.getInstance().getString(R.string.separator_channel_date));
	sb.setSpan(new ForegroundColorSpan(StitcherApp.getInstance().getResources().getColor(
					       cr.a().c() ? R.color.stitcher_blue : R.color.feed_date)), start, sb.length(),
		   0);
	sb.append(getDate());
	return sb;
    }

    /**
     * A shallow clone, so the copy shares the episode, queued-episode and season lists with this
     * podcast. When the effective id differs, the copy takes it as its podcast id and drops the
     * explicit flag: podcast id 10 with explicit id 20 set yields a copy with id 20 and no flag. A
     * CloneNotSupportedException is logged and null is returned.
     */
    public Podcast copy() {
	Podcast c = null;
	try {
	    c = Podcast.class.cast(super.clone());
	} catch ( CloneNotSupportedException ex) {
	    StitcherLogger.e(TAG, ex);
	}
	long explicitId = getEffectiveId();
	if ( c != null && this.podcastId != explicitId) {
	    c.podcastId = explicitId;
	    c.setExplicitIdSet(false);
	}
	return c;
    }

    public void setColorId(final int colorIdArg) {
	this.colorId = colorIdArg;
	// colorHex is only ever set here, so it always follows the colour id through ColorPalette.
	this.colorHex = ColorPalette.getColorHex(colorIdArg);
    }

    public void setPodcastId(final long podcastId) { this.podcastId = podcastId; }

    public void addEpisode(final Episode episode) { addEpisode(episode, false); }

    /**
     * Presence is checked with Episode.indexOf under the list lock, so a repeat neither appears
     * twice nor raises newCount; countNew counts only episodes actually added.
     */
    public void addEpisode(final Episode episode, final boolean countNew) {
	synchronized (this.episodes) {
	    if ( Episode.indexOf(episode, this.episodes) < 0) {
		if ( countNew) ++ this.newCount;
		this.episodes.add(episode);
	    }
	}
    }

    /**
     * Keeps groupId in step with the tag, 0 for null; setGroupId, by contrast, leaves the cached
     * tag untouched.
     */
    public void setGroup(final Tag group) {
	this.group = group;
	this.groupId = (group == null) ? 0 : group.getTagId();
    }

    /**
     * Nulls are ignored and seasons matching an existing id are skipped; containsTopic locks the
     * same list again, which Java's reentrant monitors allow.
     */
    public void addTopic(final Season topic) {
	if ( topic == null) return;
	synchronized (this.topics) {
	  if ( containsTopic(topic)) return;
	  this.topics.add(topic);
	}
    }

    public void setName(final String name) {
	this.name = (name != null) ? name : "";
    }

    /**
     * Locking the same list again inside addEpisode is reentrant; episodes added here are not
     * counted as new.
     */
    public void addEpisodes(final List<Episode> results) {
	synchronized (this.episodes) {
	    for ( Episode episode : results) addEpisode(episode);
	}
    }

    public void setFresh(boolean fresh) { this.fresh = fresh; }

    public long getPodcastId() { return this.podcastId; }

    public void setEpisodes(final List<Episode> episodes2) {
	synchronized (this.episodes) {
	    // The identity check keeps a call with this podcast's own list from clearing it before the
	    // copy; newCount is left as it was.
	    if ( this.episodes != episodes2) {
		this.episodes.clear();
		this.episodes.addAll(episodes2);
	    }
	}
    }

    public void setAuthor(final String author) {
	this.author = (author != null) ? author : "";
    }

    /**
     * Appends without a duplicate check or lock, unlike addEpisode.
     */
    public void addQueuedEpisode(final Episode episode) {
	this.queuedEpisodes.add(episode);
    }

    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    public boolean containsTopic(final Season season) {
	synchronized (this.topics) {
	    // Matches by season id rather than equals; a null season always gives false.
	    if ( season != null) for ( Season topic: this.topics) if ( topic.getId() == season.getId()) return true;
	}
	return false;
    }

    public void setListPosition(final int listPosition) { this.listPosition = listPosition; }

    public long getLatestUpdate() {
	return this.latestUpdate;
    }

    public void setLatestUpdate(final long latestUpdate) {
	this.latestUpdate = latestUpdate;
    }

    public void setDescription(final String description) {
	this.description = (description != null) ? description : "";
    }

    public void setStarred(boolean starred) { this.starred = starred; }

    public void setSourceType(int sourceType) { this.sourceType = sourceType; }

    public void setLastDownloaded(long lastDownloaded) { this.lastDownloaded = lastDownloaded; }

    public long getLastDownloaded() { return this.lastDownloaded; }

    public void setTitle(final String title) {
	this.title = (title != null) ? title : "";
    }

    public void setUpdated(boolean updated) { this.updated = updated; }

    public void setPriority(int priority) { this.priority = priority; }

    public void setGroupId(final long groupId) { this.groupId = groupId; }

    public boolean hasValidFeed() {
	// A feed counts as valid only when its URL is non-empty and does not contain
	// subscriptionLogin.
	return ! TextUtils.isEmpty(this.feedUrl) && ! this.feedUrl.contains("subscriptionLogin");
    }

    public void setCategory(final String category) {
	this.category = category;
    }

    public void setPinned(boolean pinned) { this.pinned = pinned; }

    public void setRank(final int rank) { this.rank = rank; }

    public void setExplicitId(final long explicitId) { this.explicitId = explicitId; }

    public long getGroupId() { return this.groupId; }

    public void setWebsite(final String website) {
	this.website = website;
    }

    public void setCached(final boolean cached) { this.cached = cached; }

    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }

    public Tag getGroup() {
	// Looks the tag up by groupId on first use and caches it; a null lookup result means the next
	// call looks again. hasGroup checks only the cached field, so it can be false before getGroup
	// runs.
	if ( this.group == null) this.group = PlaylistStore.getInstance().getTag(this.groupId);
	return this.group;
    }

    public void setFallbackImage(final String fallbackImage) {
	this.fallbackImage = fallbackImage;
    }

    public void setExplicitIdSet(final boolean explicitIdSet) { this.explicitIdSet = explicitIdSet; }

    public void setNewCount(int newCount) { this.newCount = newCount; }

    public boolean hasGroup() {
	return this.group != null;
    }

    public void setThumbnailUrl(final String thumbnailUrl) {
	this.thumbnailUrl = thumbnailUrl;
    }

    public String getName() { return this.name; }

    public void setArtworkUrl(final String artworkUrl) {
	this.artworkUrl = artworkUrl;
    }

    public String getAuthor() { return this.author; }

    public void setDate(final String date) {
	this.date = date;
    }

    public String getDescription() { return this.description; }

    public void setCoverUrl(final String coverUrl) {
	this.coverUrl = coverUrl;
    }

    public String getTitle() { return this.title; }

    public void setFeedUrl(final String feedUrl) { this.feedUrl = feedUrl; }

    public String getCategory() { return this.category; }

    public void setWebUrl(final String webUrl) { this.webUrl = webUrl; }

    public String getWebsite() { return this.website; }

    public void setGroupName(final String groupName) {
	this.groupName = groupName;
    }

    /**
     * Returns the artwork URL or the fallback image, depending on a runtime check.
     */
    public String getImage() { return cr.a().r() ? getArtworkUrl() : this.fallbackImage; }

    public String getThumbnailUrl() { return this.thumbnailUrl; }

    public String getArtworkUrl() { return this.artworkUrl; }

    public int getColorId() { return this.colorId; }

    public String getColorHex() { return this.colorHex; }

    public int getListPosition() { return this.listPosition; }

    public String getDate() { return this.date; }

    public boolean isFresh() { return this.fresh; }

    public String getCoverUrl() { return this.coverUrl; }

    public int getSourceType() { return this.sourceType; }

    public boolean isExpanded() { return this.expanded; }

    public int getPriority() { return this.priority; }

    // Names the screens and loaders use; the columns behind them are listed in FeedCursor.

    public long getId() { return getPodcastId(); }

    // feed_id_real column
    public long getFeedId() { return this.explicitId; }

    // thumbnail, large_thumbnail and small_thumbnail columns
    public String getImageUrl() { return this.fallbackImage; }

    public String getLargeImageUrl() { return getArtworkUrl(); }

    public String getSmallImageUrl() { return getThumbnailUrl(); }

    // num_recent column
    public int getPreviewCount() { return getNewCount(); }

    public boolean isFavorite() { return isExpanded(); }

    // the share check, as the other lists' shareEpisode makes it (fresh is the skippable column)
    public boolean isVisible() { return hasValidFeed(); }

    public List<Season> getSeasons() { return getTopics(); }

    public String getAuthMethod() { return getFeedUrl(); }

    // the two ids a FEED_LOADED for this feed may carry; a refresh asks by the effective id
    public long getAlternateFeedId() { return getPodcastId(); }

    public long getRefreshFeedId() { return getEffectiveId(); }

    /** The ids of the episodes held, joined with ","; empty when none are held. */
    public String getEpisodeIds() {
	final StringBuilder ids = new StringBuilder();
	for ( final Episode episode : this.episodes) {
	    // The comma goes before every id but the first, e.g. ids 4 and 9 give 4,9.
	    if ( ids.length() > 0) {
		ids.append(',');
	    }
	    ids.append(episode.getId());
	}
	return ids.toString();
    }

    public int getKnownEpisodeCount() { return this.knownEpisodeCount; }

    public void setKnownEpisodeCount(final int knownEpisodeCount) { this.knownEpisodeCount = knownEpisodeCount; }

    @Override
    public boolean equals(final Object obj) {
	// Identity is podcast id plus source type, so the same id from two sources is unequal; the
	// duplicate check in Playlist2 relies on this when podcasts are stored as objects.
	if ( ! (obj instanceof Podcast)) return false;
	final Podcast podcast = Podcast.class.cast(obj);
	return podcast.getPodcastId() == this.podcastId && podcast.getSourceType() == this.sourceType;
    }

    @Override
    public String toString() {
	final StringBuilder sb = new StringBuilder();
	sb.append('{').append(getClass().getSimpleName());
	sb.append(" id = ").append(this.podcastId);
	// Shows newCount, then the number of held episodes, e.g. pec = 3.10.
	sb.append(" : ").append("pec = ").append(this.newCount).append('.').append(this.episodes.size());
	sb.append(" : ").append("cached = ").append(this.cached);
	sb.append(" : ").append("name = ").append(this.name);
	sb.append(" : ").append("title = ").append(this.title);
	sb.append(" : ").append("description = ").append(this.description);
	sb.append(" : ").append("date = ").append(this.date);
	sb.append(" }");
	return sb.toString();
    }
}
