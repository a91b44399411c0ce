/*
 * Reads episode rows into Episode objects, or copies them into ContentValues under the same column
 * names. The constructor resolves column indexes once; most are required and throw if missing,
 * while playlist_file, position, type_id, type and reason are optional, stored as -1 when absent,
 * and skipped by both converters. Both methods read the current row, so the cursor must be
 * positioned on a row first.
 */
package com.pelvarel.utils;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvarel.api.classes.Episode;

class EpisodeCursor extends BaseCursor
{
    protected int episodeIdColumn;
    protected int newsItemIdColumn;
    protected int feedIdColumn;
    protected int seasonIdColumn;
    protected int episodeNumberColumn;
    protected int nameColumn;
    protected int descriptionColumn;
    protected int bannerColumn;
    protected int fileColumn;
    protected int playlistFileColumn;
    protected int imageFileColumn;
    protected int imageUrlColumn;
    protected int thumbnailColumn;
    protected int urlColumn;
    protected int sourceUrlColumn;
    protected int durationColumn;
    protected int offsetColumn;
    protected int episodeStartColumn;
    protected int episodeEndColumn;
    protected int retryColumn;
    protected int heardColumn;
    protected int dateStringColumn;
    protected int episodeRatingColumn;
    protected int infoUrlColumn;
    protected int publishedOrderingColumn;
    protected int authRequiredColumn;
    protected int authMethodColumn;
    protected int positionColumn;
    protected int typeIdColumn;
    protected int typeColumn;
    protected int reasonColumn;

    public EpisodeCursor(Cursor wrapped)
    {
        super(wrapped);

        episodeIdColumn = wrapped.getColumnIndexOrThrow("episode_id");
        newsItemIdColumn = wrapped.getColumnIndexOrThrow("news_item_id");
        feedIdColumn = wrapped.getColumnIndexOrThrow("feed_id");
        seasonIdColumn = wrapped.getColumnIndexOrThrow("season_id");
        episodeNumberColumn = wrapped.getColumnIndexOrThrow("episode_number");
        nameColumn = wrapped.getColumnIndexOrThrow("name");
        descriptionColumn = wrapped.getColumnIndexOrThrow("description");
        bannerColumn = wrapped.getColumnIndexOrThrow("banner");
        fileColumn = wrapped.getColumnIndexOrThrow("file");
        // getColumnIndex returns -1 instead of throwing, so queries without this column still
        // work; both converters check for -1 before every read.
        playlistFileColumn = wrapped.getColumnIndex("playlist_file");
        imageFileColumn = wrapped.getColumnIndexOrThrow("image_file");
        imageUrlColumn = wrapped.getColumnIndexOrThrow("image_url");
        thumbnailColumn = wrapped.getColumnIndexOrThrow("thumbnail");
        urlColumn = wrapped.getColumnIndexOrThrow("url");
        sourceUrlColumn = wrapped.getColumnIndexOrThrow("source_url");
        durationColumn = wrapped.getColumnIndexOrThrow("duration");
        offsetColumn = wrapped.getColumnIndexOrThrow("offset");
        episodeStartColumn = wrapped.getColumnIndexOrThrow("episode_start");
        episodeEndColumn = wrapped.getColumnIndexOrThrow("episode_end");
        retryColumn = wrapped.getColumnIndexOrThrow("retry");
        heardColumn = wrapped.getColumnIndexOrThrow("heard");
        dateStringColumn = wrapped.getColumnIndexOrThrow("date_string");
        episodeRatingColumn = wrapped.getColumnIndexOrThrow("episode_rating");
        infoUrlColumn = wrapped.getColumnIndexOrThrow("info_url");
        publishedOrderingColumn = wrapped.getColumnIndexOrThrow("published_ordering");
        authRequiredColumn = wrapped.getColumnIndexOrThrow("auth_required");
        authMethodColumn = wrapped.getColumnIndexOrThrow("auth_method");
        // Optional; type and reason are read whenever type_id is present, so a query that selects
        // type_id must also select type and reason.
        positionColumn = wrapped.getColumnIndex("position");
        typeIdColumn = wrapped.getColumnIndex("type_id");
        typeColumn = wrapped.getColumnIndex("type");
        reasonColumn = wrapped.getColumnIndex("reason");
    }

    public Episode toEpisode()
    {
        // The constructor takes id, name, description, url and thumbnail; the remaining columns
        // are applied through setters below.
        Episode result =
            new Episode(
                cursor.getLong(episodeIdColumn),
                cursor.getString(nameColumn),
                cursor.getString(descriptionColumn),
                cursor.getString(urlColumn),
                cursor.getString(thumbnailColumn));
        // Several columns feed setters with other names: season_id goes to setDurationMs,
        // episode_number to setProgressPercent, image_file to setStation, image_url to
        // setAltTitle, source_url to setX, duration to setStatusCode, offset to setDownloadState,
        // episode_rating to setHeardDirection, info_url to setGuid, published_ordering to
        // setSortKey and auth_method to setSubscriptionUrl.
        result.setArtUrl(cursor.getString(bannerColumn));
        result.setNewsItemId(cursor.getLong(newsItemIdColumn));
        result.setFeedId(cursor.getLong(feedIdColumn));
        result.setDurationMs(cursor.getLong(seasonIdColumn));
        result.setProgressPercent(cursor.getInt(episodeNumberColumn));
        result.setLocalFile(cursor.getString(fileColumn));
        if (playlistFileColumn >= 0)
        {
            result.setCoverUrl(cursor.getString(playlistFileColumn));
        }
        result.setStation(cursor.getString(imageFileColumn));
        result.setAltTitle(cursor.getString(imageUrlColumn));
        result.setX(cursor.getString(sourceUrlColumn));
        result.setStatusCode(cursor.getInt(durationColumn));
        result.setDownloadState(cursor.getInt(offsetColumn));
        result.setStartTime(cursor.getInt(episodeStartColumn));
        result.setStopTime(cursor.getInt(episodeEndColumn));
        result.setRetries(cursor.getInt(retryColumn));
        result.setHeardStatus(cursor.getInt(heardColumn));
        result.setPubDate(cursor.getString(dateStringColumn));
        result.setHeardDirection(cursor.getInt(episodeRatingColumn));
        result.setGuid(cursor.getString(infoUrlColumn));
        result.setSortKey(cursor.getString(publishedOrderingColumn));
        // Only an exact 1 counts as premium; 0, 2 or NULL (read as 0) give false.
        result.setPremium(cursor.getInt(authRequiredColumn) == 1);
        result.setSubscriptionUrl(cursor.getString(authMethodColumn));
        if (positionColumn >= 0)
        {
            result.setSlot(cursor.getInt(positionColumn));
        }
        if (typeIdColumn >= 0)
        {
            try
            {
                // type_id is an ordinal into Episode.Source, so 0 selects the first constant. An
                // out-of-range value such as -1 or one past the last throws, which is logged, and
                // the source becomes Source.Playlists.
                result.setSource(Episode.Source.values()[cursor.getInt(typeIdColumn)]);
            }
            catch (Exception e)
            {
                result.setSource(Episode.Source.Playlists);
                StitcherLogger.e(PlaylistStore.getTag(), e);
            }
            result.setSourceTitle(cursor.getString(typeColumn));
            result.setSourceLogo(cursor.getString(reasonColumn));
        }
        return result;
    }

    public ContentValues toContentValues()
    {
        // Copies the row column for column under the same names, keeping the type each value was
        // read as; optional columns are added only when present, so the result has no keys the
        // query lacked.
        ContentValues result = new ContentValues();
        result.put("episode_id", cursor.getLong(episodeIdColumn));
        result.put("news_item_id", cursor.getLong(newsItemIdColumn));
        result.put("feed_id", cursor.getLong(feedIdColumn));
        result.put("season_id", cursor.getLong(seasonIdColumn));
        result.put("episode_number", cursor.getInt(episodeNumberColumn));
        result.put("name", cursor.getString(nameColumn));
        result.put("description", cursor.getString(descriptionColumn));
        result.put("banner", cursor.getString(bannerColumn));
        result.put("file", cursor.getString(fileColumn));
        if (playlistFileColumn >= 0)
        {
            result.put("playlist_file", cursor.getString(playlistFileColumn));
        }
        result.put("image_file", cursor.getString(imageFileColumn));
        result.put("image_url", cursor.getString(imageUrlColumn));
        result.put("thumbnail", cursor.getString(thumbnailColumn));
        result.put("url", cursor.getString(urlColumn));
        result.put("source_url", cursor.getString(sourceUrlColumn));
        result.put("duration", cursor.getInt(durationColumn));
        result.put("offset", cursor.getInt(offsetColumn));
        result.put("episode_start", cursor.getInt(episodeStartColumn));
        result.put("episode_end", cursor.getInt(episodeEndColumn));
        result.put("retry", cursor.getInt(retryColumn));
        result.put("heard", cursor.getInt(heardColumn));
        result.put("date_string", cursor.getString(dateStringColumn));
        result.put("episode_rating", cursor.getInt(episodeRatingColumn));
        result.put("info_url", cursor.getString(infoUrlColumn));
        result.put("published_ordering", cursor.getString(publishedOrderingColumn));
        // Stored as a Boolean, so 1 becomes true and any other value false, unlike the integer
        // copies above.
        result.put("auth_required", cursor.getInt(authRequiredColumn) == 1);
        result.put("auth_method", cursor.getString(authMethodColumn));
        if (positionColumn >= 0)
        {
            result.put("position", cursor.getInt(positionColumn));
        }
        if (typeIdColumn >= 0)
        {
            result.put("type_id", cursor.getInt(typeIdColumn));
            result.put("type", cursor.getString(typeColumn));
            result.put("reason", cursor.getString(reasonColumn));
        }
        return result;
    }
}
