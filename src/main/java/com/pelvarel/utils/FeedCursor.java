/*
 * Reads a feed row with 33 required columns into a Podcast. The constructor resolves every index
 * with getColumnIndexOrThrow, so a query missing any of them fails at construction rather than
 * during reading; toFeed then reads the current row. Many columns feed setters with other names,
 * so the mapping below, not the names, fixes what each column means to Podcast.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Podcast;

class FeedCursor extends BaseCursor
{
    protected int idColumn;
    protected int providerIdColumn;
    protected int feedIdColumn;
    protected int fromEpisodeStationColumn;
    protected int numRecentColumn;
    protected int premiumIdColumn;
    protected int genreIdColumn;
    protected int nameColumn;
    protected int summaryColumn;
    protected int descriptionColumn;
    protected int bannerColumn;
    protected int thumbnailColumn;
    protected int smallThumbnailColumn;
    protected int largeThumbnailColumn;
    protected int liveUrlColumn;
    protected int bitrateColumn;
    protected int cachedColumn;
    protected int retryColumn;
    protected int durationColumn;
    protected int totalDurationColumn;
    protected int publishedColumn;
    protected int dateStringColumn;
    protected int heardColumn;
    protected int favoriteColumn;
    protected int skippableColumn;
    protected int noReportColumn;
    protected int displayAdsColumn;
    protected int displayAdTypesColumn;
    protected int authRequiredColumn;
    protected int authMethodColumn;
    protected int mostRecentEpisodeTitleColumn;
    protected int donationEmailColumn;
    protected int donationUrlColumn;

    public FeedCursor(Cursor wrapped)
    {
        super(wrapped);

        idColumn = wrapped.getColumnIndexOrThrow("_id");
        providerIdColumn = wrapped.getColumnIndexOrThrow("provider_id");
        feedIdColumn = wrapped.getColumnIndexOrThrow("feed_id_real");
        fromEpisodeStationColumn = wrapped.getColumnIndexOrThrow("from_episode_station");
        numRecentColumn = wrapped.getColumnIndexOrThrow("num_recent");
        premiumIdColumn = wrapped.getColumnIndexOrThrow("premium_id");
        genreIdColumn = wrapped.getColumnIndexOrThrow("genre_id");
        nameColumn = wrapped.getColumnIndexOrThrow("name");
        summaryColumn = wrapped.getColumnIndexOrThrow("summary");
        descriptionColumn = wrapped.getColumnIndexOrThrow("description");
        bannerColumn = wrapped.getColumnIndexOrThrow("banner");
        thumbnailColumn = wrapped.getColumnIndexOrThrow("thumbnail");
        smallThumbnailColumn = wrapped.getColumnIndexOrThrow("small_thumbnail");
        largeThumbnailColumn = wrapped.getColumnIndexOrThrow("large_thumbnail");
        liveUrlColumn = wrapped.getColumnIndexOrThrow("liveUrl");
        bitrateColumn = wrapped.getColumnIndexOrThrow("bitrate");
        cachedColumn = wrapped.getColumnIndexOrThrow("cached");
        retryColumn = wrapped.getColumnIndexOrThrow("retry");
        durationColumn = wrapped.getColumnIndexOrThrow("duration");
        totalDurationColumn = wrapped.getColumnIndexOrThrow("total_duration");
        publishedColumn = wrapped.getColumnIndexOrThrow("published");
        dateStringColumn = wrapped.getColumnIndexOrThrow("date_string");
        heardColumn = wrapped.getColumnIndexOrThrow("heard");
        favoriteColumn = wrapped.getColumnIndexOrThrow("favorite");
        skippableColumn = wrapped.getColumnIndexOrThrow("skippable");
        noReportColumn = wrapped.getColumnIndexOrThrow("no_report");
        displayAdsColumn = wrapped.getColumnIndexOrThrow("display_ads");
        displayAdTypesColumn = wrapped.getColumnIndexOrThrow("display_ad_types");
        authRequiredColumn = wrapped.getColumnIndexOrThrow("auth_required");
        authMethodColumn = wrapped.getColumnIndexOrThrow("auth_method");
        mostRecentEpisodeTitleColumn = wrapped.getColumnIndexOrThrow("most_recent_episode_title");
        donationEmailColumn = wrapped.getColumnIndexOrThrow("donation_email");
        donationUrlColumn = wrapped.getColumnIndexOrThrow("donation_url");
    }

    public Podcast toFeed()
    {
        // The _id column becomes the Podcast's id; provider_id feeds setLatestUpdate, feed_id_real
        // setExplicitId and from_episode_station setExplicitIdSet.
        Podcast result = new Podcast(cursor.getLong(idColumn));
        result.setLatestUpdate(cursor.getLong(providerIdColumn));
        result.setExplicitId(cursor.getLong(feedIdColumn));
        result.setExplicitIdSet(cursor.getInt(fromEpisodeStationColumn) == 1);
        // num_recent goes to setNewCount, premium_id to setLastDownloaded and genre_id to
        // setGroupId.
        result.setNewCount(cursor.getInt(numRecentColumn));
        result.setLastDownloaded(cursor.getLong(premiumIdColumn));
        result.setGroupId(cursor.getLong(genreIdColumn));
        result.setName(cursor.getString(nameColumn));
        // summary becomes the author, banner the web URL, thumbnail the fallback image,
        // small_thumbnail the thumbnail URL, large_thumbnail the artwork URL and liveUrl the group
        // name.
        result.setAuthor(cursor.getString(summaryColumn));
        result.setDescription(cursor.getString(descriptionColumn));
        result.setWebUrl(cursor.getString(bannerColumn));
        result.setFallbackImage(cursor.getString(thumbnailColumn));
        result.setThumbnailUrl(cursor.getString(smallThumbnailColumn));
        result.setArtworkUrl(cursor.getString(largeThumbnailColumn));
        result.setGroupName(cursor.getString(liveUrlColumn));
        // Numeric mappings: bitrate goes to rank, retry to unread count, duration to colour id,
        // total_duration to list position, heard to source type and display_ad_types to priority.
        result.setRank(cursor.getInt(bitrateColumn));
        // Flag columns count as true only when they hold exactly 1: cached, favorite (expanded),
        // skippable (fresh), no_report (updated), display_ads (starred) and auth_required
        // (pinned); 0, 2 or NULL give false.
        result.setCached(cursor.getInt(cachedColumn) == 1);
        result.setUnreadCount(cursor.getInt(retryColumn));
        result.setColorId(cursor.getInt(durationColumn));
        result.setListPosition(cursor.getInt(totalDurationColumn));
        // published becomes the cover URL, auth_method the feed URL, most_recent_episode_title the
        // title, donation_email the category and donation_url the website.
        result.setCoverUrl(cursor.getString(publishedColumn));
        result.setDate(cursor.getString(dateStringColumn));
        result.setSourceType(cursor.getInt(heardColumn));
        result.setExpanded(cursor.getInt(favoriteColumn) == 1);
        result.setFresh(cursor.getInt(skippableColumn) == 1);
        result.setUpdated(cursor.getInt(noReportColumn) == 1);
        result.setStarred(cursor.getInt(displayAdsColumn) == 1);
        result.setPriority(cursor.getInt(displayAdTypesColumn));
        result.setPinned(cursor.getInt(authRequiredColumn) == 1);
        result.setFeedUrl(cursor.getString(authMethodColumn));
        result.setTitle(cursor.getString(mostRecentEpisodeTitleColumn));
        result.setCategory(cursor.getString(donationEmailColumn));
        result.setWebsite(cursor.getString(donationUrlColumn));
        return result;
    }
}
