package com.pelvarel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.do$c;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvarel.api.classes.Category;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.EpisodeDownload;
import com.pelvarel.api.classes.PendingPost;
import com.pelvarel.api.classes.Phrase;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Playlist2;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Season;
import com.pelvarel.api.classes.Station;
import com.pelvarel.api.classes.Tag;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PostService;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The app's database: stations and their lists, feeds, episodes, search results, carousels, the
 * pending-post and preload queues, list settings and the play queue PlaybackService walks.
 * A station list is keyed by (station id, list id). System station ids: 1 favorites, 3 primary
 * playlist, 7 banned feeds, 9 front page, 13 listen later, 23 account carousel, 24 premium
 * carousel. Reads and writes run on the caller's thread; the *Task classes carry the writes that
 * are queued on DatabaseHelper's thread.
 */
public class PlaylistStore
{
    private static final String TAG = PlaylistStore.class.getSimpleName();

    private static final long FAVORITES = 1L;
    private static final long PRIMARY = 3L;
    private static final long BANNED = 7L;
    private static final long FRONT_PAGE = 9L;
    private static final long LISTEN_LATER = 13L;
    private static final long ACCOUNT_CAROUSEL = 23L;
    // recommendations for a feed are kept as the list (-1, feed id)
    private static final long RECOMMENDATIONS = -1L;
    private static final long[] SYSTEM_STATIONS = { 1L, 3L, 7L, 9L, 13L, 23L, 24L };

    // episode download status (Episode.getDownloadStatus)
    private static final int DOWNLOAD_NONE = 0;
    private static final int DOWNLOAD_DONE = 1;
    private static final int DOWNLOAD_FAILED = 2;
    // downloads are given up after this many failed tries
    private static final int MAX_RETRIES = 4;

    /**
     * Tables of earlier schema versions that an upgrade drops besides the registered ones.
     */
    static final String[] tableNames = {};

    static final TableSchema STATIONS = new TableSchema("stations")
            .addColumn("station_id", "INTEGER NOT NULL")
            .addColumn("station_lid", "INTEGER NOT NULL")
            .addColumn("name", "TEXT")
            .addColumn("description", "TEXT")
            .addColumn("thumbnail", "TEXT")
            .addColumn("keywords", "TEXT")
            .addColumn("explicit", "INTEGER DEFAULT 0")
            .addColumn("sponsored", "INTEGER DEFAULT 0")
            .addColumn("synonyms", "TEXT")
            .addColumn("banner", "TEXT")
            .addColumn("episodeStation", "INTEGER DEFAULT 0")
            .addColumn("position", "INTEGER DEFAULT 0")
            .addColumn("unheard", "INTEGER DEFAULT 0")
            .addColumn("editable", "INTEGER DEFAULT 0")
            .addColumn("deleteable", "INTEGER DEFAULT 0")
            .addColumn("favorite", "INTEGER DEFAULT 0")
            .addColumn("group_ids", "TEXT")
            .addColumn("loaded", "INTEGER DEFAULT 0")
            .addColumn("stale", "INTEGER DEFAULT 0")
            .addPrimaryKey("station_id", "station_lid")
            .build();

    // user settings of a list; they outlive clearing the list
    static final TableSchema LIST_SETTINGS = new TableSchema("list_settings")
            .addColumn("station_id", "INTEGER NOT NULL")
            .addColumn("station_lid", "INTEGER NOT NULL")
            .addColumn("sort_order", "TEXT")
            .addColumn("offline", "INTEGER DEFAULT 0")
            .addPrimaryKey("station_id", "station_lid")
            .build();

    static final TableSchema FEEDS = new TableSchema("feeds")
            .addColumn("_id", "INTEGER NOT NULL")
            .addColumn("provider_id", "INTEGER DEFAULT 0")
            .addColumn("feed_id_real", "INTEGER DEFAULT 0")
            .addColumn("from_episode_station", "INTEGER DEFAULT 0")
            .addColumn("num_recent", "INTEGER DEFAULT 0")
            .addColumn("premium_id", "INTEGER DEFAULT 0")
            .addColumn("genre_id", "INTEGER DEFAULT 0")
            .addColumn("name", "TEXT")
            .addColumn("summary", "TEXT")
            .addColumn("description", "TEXT")
            .addColumn("banner", "TEXT")
            .addColumn("thumbnail", "TEXT")
            .addColumn("small_thumbnail", "TEXT")
            .addColumn("large_thumbnail", "TEXT")
            .addColumn("liveUrl", "TEXT")
            .addColumn("bitrate", "INTEGER DEFAULT 0")
            .addColumn("cached", "INTEGER DEFAULT 0")
            .addColumn("retry", "INTEGER DEFAULT 0")
            .addColumn("duration", "INTEGER DEFAULT 0")
            .addColumn("total_duration", "INTEGER DEFAULT 0")
            .addColumn("published", "TEXT")
            .addColumn("date_string", "TEXT")
            .addColumn("heard", "INTEGER DEFAULT 0")
            .addColumn("favorite", "INTEGER DEFAULT 0")
            .addColumn("skippable", "INTEGER DEFAULT 0")
            .addColumn("no_report", "INTEGER DEFAULT 0")
            .addColumn("display_ads", "INTEGER DEFAULT 0")
            .addColumn("display_ad_types", "INTEGER DEFAULT 0")
            .addColumn("auth_required", "INTEGER DEFAULT 0")
            .addColumn("auth_method", "TEXT")
            .addColumn("most_recent_episode_title", "TEXT")
            .addColumn("donation_email", "TEXT")
            .addColumn("donation_url", "TEXT")
            .addPrimaryKey("_id")
            .build();

    static final TableSchema STATION_FEEDS = new TableSchema("station_feeds")
            .addColumn("station_id", "INTEGER NOT NULL")
            .addColumn("station_lid", "INTEGER NOT NULL")
            .addColumn("feed_id", "INTEGER NOT NULL")
            .addColumn("position", "INTEGER DEFAULT 0")
            .addPrimaryKey("station_id", "station_lid", "feed_id")
            .build();

    static final TableSchema EPISODES = new TableSchema("episodes")
            .addColumn("episode_id", "INTEGER NOT NULL")
            .addColumn("news_item_id", "INTEGER DEFAULT 0")
            .addColumn("feed_id", "INTEGER DEFAULT 0")
            .addColumn("season_id", "INTEGER DEFAULT 0")
            .addColumn("episode_number", "INTEGER DEFAULT 0")
            .addColumn("name", "TEXT")
            .addColumn("description", "TEXT")
            .addColumn("banner", "TEXT")
            .addColumn("file", "TEXT")
            .addColumn("playlist_file", "TEXT")
            .addColumn("image_file", "TEXT")
            .addColumn("image_url", "TEXT")
            .addColumn("thumbnail", "TEXT")
            .addColumn("url", "TEXT")
            .addColumn("source_url", "TEXT")
            .addColumn("duration", "INTEGER DEFAULT 0")
            .addColumn("offset", "INTEGER DEFAULT 0")
            .addColumn("episode_start", "INTEGER DEFAULT -1")
            .addColumn("episode_end", "INTEGER DEFAULT -1")
            .addColumn("retry", "INTEGER DEFAULT 0")
            .addColumn("heard", "INTEGER DEFAULT 0")
            .addColumn("date_string", "TEXT")
            .addColumn("episode_rating", "INTEGER DEFAULT 0")
            .addColumn("info_url", "TEXT")
            .addColumn("published_ordering", "TEXT")
            .addColumn("auth_required", "INTEGER DEFAULT 0")
            .addColumn("auth_method", "TEXT")
            .addPrimaryKey("episode_id")
            .build();

    // episodes of episode lists (front page, listen later): type_id, type and reason are
    // Episode.Source ordinal, source title and source logo; loaded is 0 while details are pending
    static final TableSchema STATION_EPISODES = new TableSchema("station_episodes")
            .addColumn("station_id", "INTEGER NOT NULL")
            .addColumn("station_lid", "INTEGER NOT NULL")
            .addColumn("episode_id", "INTEGER NOT NULL")
            .addColumn("position", "INTEGER DEFAULT 0")
            .addColumn("type_id", "INTEGER DEFAULT 0")
            .addColumn("type", "TEXT")
            .addColumn("reason", "TEXT")
            .addColumn("loaded", "INTEGER DEFAULT 1")
            .addPrimaryKey("station_id", "station_lid", "episode_id")
            .build();

    static final TableSchema SEASONS = new TableSchema("seasons")
            .addColumn("_id", "INTEGER NOT NULL")
            .addColumn("feed_id", "INTEGER DEFAULT 0")
            .addColumn("season_number", "INTEGER DEFAULT 0")
            .addColumn("name", "TEXT")
            .addColumn("description", "TEXT")
            .addColumn("published", "TEXT")
            .addPrimaryKey("_id")
            .build();

    static final TableSchema GENRES = new TableSchema("genres")
            .addColumn("_id", "INTEGER NOT NULL")
            .addColumn("name", "TEXT")
            .addColumn("color", "TEXT")
            .addPrimaryKey("_id")
            .build();

    // playlist groups
    static final TableSchema CATEGORIES = new TableSchema("categories")
            .addColumn("_id", "INTEGER NOT NULL")
            .addColumn("name", "TEXT")
            .addColumn("color", "TEXT")
            .addColumn("thumbnail", "TEXT")
            .addColumn("position", "INTEGER DEFAULT 0")
            .addPrimaryKey("_id")
            .build();

    // search phrases, stored URL-encoded
    static final TableSchema PHRASES = new TableSchema("phrases")
            .addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
            .addColumn("phrase", "TEXT")
            .addColumn("count", "INTEGER DEFAULT 0")
            .addColumn("timestamp", "INTEGER DEFAULT 0")
            .build();

    static final TableSchema PHRASE_FEEDS = new TableSchema("phrase_feeds")
            .addColumn("phrase_id", "INTEGER NOT NULL")
            .addColumn("feed_id", "INTEGER NOT NULL")
            .addColumn("position", "INTEGER NOT NULL")
            .addPrimaryKey("phrase_id", "position")
            .build();

    static final TableSchema CAROUSELS = new TableSchema("carousels")
            .addColumn("station_id", "INTEGER NOT NULL")
            .addColumn("carousel_id", "INTEGER NOT NULL")
            .addColumn("data", "TEXT")
            .addColumn("loaded", "INTEGER DEFAULT 0")
            .addPrimaryKey("station_id", "carousel_id")
            .build();

    static final TableSchema PENDING_POSTS = new TableSchema("pending_posts")
            .addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
            .addColumn("timestamp", "INTEGER DEFAULT 0")
            .addColumn("attempts", "INTEGER DEFAULT 0")
            .addColumn("url", "TEXT")
            .addColumn("data", "TEXT")
            .build();

    static final TableSchema PRELOADS = new TableSchema("preloads")
            .mergeColumns(PENDING_POSTS)
            .addColumn("episode_id", "INTEGER DEFAULT 0")
            .addColumn("size", "INTEGER DEFAULT 1")
            .addColumn("ping", "INTEGER DEFAULT 1")
            .build();

    private static final String FEED_COLUMNS_OF_EPISODE =
            ", f.feed_id_real AS feed_id_real, f.name AS feed_name, f.favorite AS favorite, f.skippable AS skippable, f.liveUrl AS liveUrl";
    private static final String EPISODE_SELECT =
            "SELECT e.*" + FEED_COLUMNS_OF_EPISODE + " FROM episodes e LEFT JOIN feeds f ON f._id = e.feed_id";
    private static final String LIST_EPISODE_SELECT =
            "SELECT e.*, se.position AS position, se.type_id AS type_id, se.type AS type, se.reason AS reason" + FEED_COLUMNS_OF_EPISODE
            + " FROM station_episodes se JOIN episodes e ON e.episode_id = se.episode_id LEFT JOIN feeds f ON f._id = e.feed_id"
            + " WHERE se.station_id = ? AND se.station_lid = ? ORDER BY se.position, se.rowid";
    private static final String STATION_SELECT =
            "SELECT s.*, IFNULL(ls.offline, 0) AS offline FROM stations s LEFT JOIN list_settings ls"
            + " ON ls.station_id = s.station_id AND ls.station_lid = s.station_lid";
    private static final String NEWEST_FIRST = "e.date_string DESC, e.episode_id DESC";

    // columns of an episode row that only this device knows (downloads); server data leaves them
    private static final String[] LOCAL_EPISODE_COLUMNS = { "file", "playlist_file", "image_file", "retry" };

    private static PlaylistStore instance = null;

    private final DatabaseHelper helper;
    // the app this store's database belongs to (a new app, as under a test runner, gets a new store)
    private final Context context = StitcherApp.getAppContext();

    // the play queue
    private final List<Episode> queue = new ArrayList<>();
    private long queueFeedId = 0;
    private long lastPlayedEpisodeId = 0;

    private PlaylistStore()
    {
        helper = new DatabaseHelper(this);
    }

    public static synchronized PlaylistStore getInstance()
    {
        if (instance == null || instance.context != StitcherApp.getAppContext())
        {
            instance = new PlaylistStore();
        }
        return instance;
    }

    public static SharedPreferences getPrefs()
    {
        return StitcherApp.getAppContext().getSharedPreferences("PlaylistStore", Context.MODE_PRIVATE);
    }

    public static String getTag()
    {
        return TAG;
    }

    /**
     * @return "name sql, name sql, ..." for a CREATE TABLE statement
     */
    static String joinColumns(List<Pair<String, String>> columns)
    {
        StringBuilder result = new StringBuilder();
        for (Pair<String, String> column : columns)
        {
            if (result.length() > 0)
            {
                result.append(", ");
            }
            result.append(column.first).append(' ').append(column.second);
        }
        return result.toString();
    }

    /**
     * Called once an upgrade has recreated the schema; the play queue held in memory refers to
     * rows that are gone.
     */
    static void markReady(PlaylistStore store, boolean ready)
    {
        if (ready && store != null)
        {
            synchronized (store.queue)
            {
                store.queue.clear();
                store.queueFeedId = 0;
            }
        }
    }

    public static class WidgetSettings extends com.pelvarel.utils.WidgetSettings
    {
        public WidgetSettings(int widgetId)
        {
            super(widgetId);
        }
    }

    public WidgetSettings getWidgetSettings(int widgetId)
    {
        WidgetSettings settings = new WidgetSettings(widgetId);
        settings.load();
        return settings;
    }

    // ---------------------------------------------------------------------------------------
    // database plumbing

    private SQLiteDatabase readable()
    {
        return helper.openReadable();
    }

    private SQLiteDatabase writable()
    {
        return helper.openWritable();
    }

    private void done()
    {
        helper.release();
    }

    private void enqueue(do$c task)
    {
        helper.enqueue(task);
    }

    private static String[] args(Object... values)
    {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
        {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    private static long queryLong(SQLiteDatabase db, String sql, String[] selectionArgs, long fallback)
    {
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        try
        {
            return (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getLong(0) : fallback;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Updates the row the where clause names, or inserts the values when there is none.
     */
    private static void upsert(SQLiteDatabase db, String table, ContentValues values, String where, String[] whereArgs)
    {
        if (db.update(table, values, where, whereArgs) == 0)
        {
            db.insert(table, null, values);
        }
    }

    private static boolean isSystemStation(long stationId)
    {
        for (long id : SYSTEM_STATIONS)
        {
            if (id == stationId)
            {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // rows <-> objects (the inverse of the cursor classes)

    private static ContentValues stationValues(Station station)
    {
        ContentValues values = new ContentValues();
        values.put("station_id", station.getStationId());
        values.put("station_lid", station.getListId());
        values.put("name", station.getName());
        values.put("description", station.getDescription());
        values.put("thumbnail", station.getImageUrl());
        values.put("keywords", station.getKeywords());
        values.put("explicit", station.isExplicit() ? 1 : 0);
        values.put("sponsored", station.isSponsored() ? 1 : 0);
        values.put("synonyms", station.getSynonyms());
        values.put("banner", station.getBanner());
        values.put("episodeStation", station.isEpisodeStation() ? 1 : 0);
        if (station instanceof Playlist)
        {
            Playlist playlist = (Playlist) station;
            values.put("unheard", playlist.getSize());
            values.put("editable", playlist.isEnabled() ? 1 : 0);
            values.put("deleteable", playlist.isShuffled() ? 1 : 0);
        }
        long[] groupIds = station.getGroupIds();
        StringBuilder groups = new StringBuilder();
        for (int i = 0; groupIds != null && i < groupIds.length; i++)
        {
            groups.append(i > 0 ? "," : "").append(groupIds[i]);
        }
        values.put("group_ids", groups.toString());
        return values;
    }

    /**
     * Reads the station at the cursor's row; stations 1 and 3 come back as Playlist.
     */
    private static Station readStation(Cursor cursor, boolean asPlaylist)
    {
        Station station;
        if (asPlaylist || isPlaylistStation(cursor.getLong(cursor.getColumnIndexOrThrow("station_id"))))
        {
            station = new QueueItemCursor(cursor).toQueueItem();
        }
        else
        {
            station = new StationCursor(cursor).toStation();
            station.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
        }
        station.parseGroupIds(cursor.getString(cursor.getColumnIndexOrThrow("group_ids")));
        station.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) == 1);
        station.setAvailableOffline(cursor.getInt(cursor.getColumnIndexOrThrow("offline")) == 1);
        return station;
    }

    private static boolean isPlaylistStation(long stationId)
    {
        return stationId == FAVORITES || stationId == PRIMARY;
    }

    private List<Station> queryStations(SQLiteDatabase db, String where, String[] whereArgs, String orderBy, boolean asPlaylist)
    {
        List<Station> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(STATION_SELECT + (where == null ? "" : " WHERE " + where)
                + (orderBy == null ? "" : " ORDER BY " + orderBy), whereArgs);
        try
        {
            while (cursor.moveToNext())
            {
                result.add(readStation(cursor, asPlaylist));
            }
        }
        finally
        {
            cursor.close();
        }
        return result;
    }

    private static ContentValues feedValues(Podcast feed)
    {
        ContentValues values = new ContentValues();
        values.put("_id", feed.getPodcastId());
        values.put("provider_id", feed.getLatestUpdate());
        values.put("feed_id_real", feed.getFeedId());
        values.put("from_episode_station", feed.isExplicitIdSet() ? 1 : 0);
        values.put("num_recent", feed.getNewCount());
        values.put("premium_id", feed.getLastDownloaded());
        values.put("genre_id", feed.getGroupId());
        values.put("name", feed.getName());
        values.put("summary", feed.getAuthor());
        values.put("description", feed.getDescription());
        values.put("banner", feed.getWebUrl());
        values.put("thumbnail", feed.getImageUrl());
        values.put("small_thumbnail", feed.getThumbnailUrl());
        values.put("large_thumbnail", feed.getArtworkUrl());
        values.put("liveUrl", feed.getGroupName());
        values.put("bitrate", feed.getRank());
        values.put("cached", feed.isCached() ? 1 : 0);
        values.put("retry", feed.getUnreadCount());
        values.put("duration", feed.getColorId());
        values.put("total_duration", feed.getListPosition());
        values.put("published", feed.getCoverUrl());
        values.put("date_string", feed.getDate());
        values.put("heard", feed.getSourceType());
        values.put("favorite", feed.isExpanded() ? 1 : 0);
        values.put("skippable", feed.isFresh() ? 1 : 0);
        values.put("no_report", feed.isUpdated() ? 1 : 0);
        values.put("display_ads", feed.isStarred() ? 1 : 0);
        values.put("display_ad_types", feed.getPriority());
        values.put("auth_required", feed.isPinned() ? 1 : 0);
        values.put("auth_method", feed.getFeedUrl());
        values.put("most_recent_episode_title", feed.getTitle());
        values.put("donation_email", feed.getCategory());
        values.put("donation_url", feed.getWebsite());
        return values;
    }

    private static ContentValues episodeValues(Episode episode, long feedId)
    {
        ContentValues values = new ContentValues();
        values.put("episode_id", episode.getId());
        values.put("news_item_id", episode.getNewsItemId());
        values.put("feed_id", feedId);
        values.put("season_id", episode.getDurationMs());
        values.put("episode_number", episode.getProgressPercent());
        values.put("name", episode.getTitle());
        values.put("description", episode.getDescription());
        values.put("banner", episode.getArtUrl());
        values.put("file", episode.getLocalFile());
        values.put("playlist_file", episode.getCoverUrl());
        values.put("image_file", episode.getStation());
        values.put("image_url", episode.getAltTitle());
        values.put("thumbnail", episode.getAltFile());
        values.put("url", episode.getUrl());
        values.put("source_url", episode.getSourceUrl());
        values.put("duration", episode.getStatusCode());
        values.put("offset", episode.getDownloadState());
        values.put("episode_start", episode.getStartTime());
        values.put("episode_end", episode.getStopTime());
        values.put("retry", episode.getRetries());
        values.put("heard", episode.getHeardStatus());
        values.put("date_string", episode.getPubDate());
        values.put("episode_rating", episode.getHeardDirection());
        values.put("info_url", episode.getGuid());
        values.put("published_ordering", episode.getSortKey());
        values.put("auth_required", episode.isPremium() ? 1 : 0);
        values.put("auth_method", episode.getSubscriptionUrl());
        return values;
    }

    private static long feedIdOf(Episode episode)
    {
        return (episode.getFeed() != null) ? episode.getFeed().getPodcastId() : episode.getFeedId();
    }

    /**
     * Writes an episode. An existing row keeps its download columns; a new row takes them from
     * the episode.
     */
    private static void writeEpisode(SQLiteDatabase db, Episode episode, long feedId)
    {
        ContentValues values = episodeValues(episode, feedId);
        ContentValues update = new ContentValues(values);
        for (String column : LOCAL_EPISODE_COLUMNS)
        {
            update.remove(column);
        }
        if (db.update("episodes", update, "episode_id = ?", args(episode.getId())) == 0)
        {
            db.insert("episodes", null, values);
        }
    }

    private static void writeFeed(SQLiteDatabase db, Podcast feed)
    {
        upsert(db, "feeds", feedValues(feed), "_id = ?", args(feed.getPodcastId()));
    }

    private static void writeSeason(SQLiteDatabase db, Season season, long feedId)
    {
        ContentValues values = new ContentValues();
        values.put("_id", season.getId());
        values.put("feed_id", feedId);
        values.put("season_number", season.getNumber());
        values.put("name", season.getName());
        values.put("description", season.getThumbUrl());
        values.put("published", season.getBannerUrl());
        upsert(db, "seasons", values, "_id = ?", args(season.getId()));
    }

    /**
     * Reads episodes. Each gets its feed: the given one, or the stored feed of its feed_id.
     */
    private List<Episode> readEpisodes(SQLiteDatabase db, String sql, String[] selectionArgs, Podcast feed)
    {
        List<Episode> result = new ArrayList<>();
        Map<Long, Podcast> feeds = new HashMap<>();
        if (feed != null)
        {
            feeds.put(feed.getPodcastId(), feed);
        }
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        try
        {
            EpisodeDetailCursor episodes = new EpisodeDetailCursor(cursor);
            while (cursor.moveToNext())
            {
                result.add(episodes.toEpisode());
            }
        }
        finally
        {
            cursor.close();
        }
        for (Episode episode : result)
        {
            long feedId = episode.getFeedId();
            if (feedId != 0)
            {
                if (!feeds.containsKey(feedId))
                {
                    feeds.put(feedId, readFeed(db, feedId));
                }
                Podcast episodeFeed = feeds.get(feedId);
                if (episodeFeed != null)
                {
                    episode.setFeed(episodeFeed);
                }
            }
            episode.setDownloadStatus(episode.hasLocalFile() ? DOWNLOAD_DONE
                    : (episode.getRetries() >= MAX_RETRIES ? DOWNLOAD_FAILED : DOWNLOAD_NONE));
        }
        return result;
    }

    private Episode readEpisode(SQLiteDatabase db, long episodeId)
    {
        List<Episode> episodes = readEpisodes(db, EPISODE_SELECT + " WHERE e.episode_id = ?", args(episodeId), null);
        return episodes.isEmpty() ? null : episodes.get(0);
    }

    private static List<Podcast> readFeeds(SQLiteDatabase db, String sql, String[] selectionArgs)
    {
        List<Podcast> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        try
        {
            FeedCursor feeds = new FeedCursor(cursor);
            while (cursor.moveToNext())
            {
                result.add(feeds.toFeed());
            }
        }
        finally
        {
            cursor.close();
        }
        return result;
    }

    /**
     * The feed by its id, or by its real feed id when that one is in effect; with its seasons.
     */
    private static Podcast readFeed(SQLiteDatabase db, long feedId)
    {
        List<Podcast> feeds = readFeeds(db, "SELECT * FROM feeds WHERE _id = ? OR (from_episode_station = 1 AND feed_id_real = ?)"
                + " ORDER BY (_id = ?) DESC LIMIT 1", args(feedId, feedId, feedId));
        if (feeds.isEmpty())
        {
            return null;
        }
        Podcast feed = feeds.get(0);
        Cursor cursor = db.rawQuery("SELECT * FROM seasons WHERE feed_id = ? ORDER BY season_number, _id", args(feed.getPodcastId()));
        try
        {
            SeasonCursor seasons = new SeasonCursor(cursor);
            while (cursor.moveToNext())
            {
                feed.addTopic(seasons.toSeason());
            }
        }
        finally
        {
            cursor.close();
        }
        return feed;
    }

    private List<Episode> readFeedEpisodes(SQLiteDatabase db, Podcast feed)
    {
        return readEpisodes(db, EPISODE_SELECT + " WHERE e.feed_id = ? ORDER BY " + NEWEST_FIRST, args(feed.getPodcastId()), feed);
    }

    // ---------------------------------------------------------------------------------------
    // stations and lists

    /**
     * The stored station, or for a system station not stored yet a bare one (a Playlist for 1
     * and 3) carrying its list settings; null for other unknown stations.
     */
    public Station getStation(long stationId, long listId)
    {
        SQLiteDatabase db = readable();
        try
        {
            List<Station> stations = queryStations(db, "s.station_id = ? AND s.station_lid = ?", args(stationId, listId), null, false);
            if (!stations.isEmpty())
            {
                return stations.get(0);
            }
        }
        finally
        {
            done();
        }
        if (!isSystemStation(stationId))
        {
            return null;
        }
        Station station = isPlaylistStation(stationId) ? new Playlist(stationId, listId) : new Station(stationId, listId);
        station.setAvailableOffline(isOfflineEnabled(stationId, listId));
        return station;
    }

    public Station getListInfo(long stationId, long listId)
    {
        return getStation(stationId, listId);
    }

    /**
     * The user's favorite stations in their saved order. isSelected() tells whether a station is
     * kept offline.
     */
    public List<Playlist> getPlaylists()
    {
        List<Playlist> result = new ArrayList<>();
        SQLiteDatabase db = readable();
        try
        {
            for (Station station : queryStations(db, "s.favorite = 1", null, "s.position, s.rowid", true))
            {
                Playlist playlist = (Playlist) station;
                playlist.setSelected(playlist.isAvailableOffline());
                result.add(playlist);
            }
        }
        finally
        {
            done();
        }
        return result;
    }

    public List<Playlist> getFavoriteStations()
    {
        return getPlaylists();
    }

    public List<Playlist> getPlaylistStations()
    {
        return getPlaylists();
    }

    public List<Station> getStations()
    {
        return new ArrayList<Station>(getPlaylists());
    }

    public int getFavoritesCount()
    {
        SQLiteDatabase db = readable();
        try
        {
            return (int) queryLong(db, "SELECT COUNT(*) FROM stations WHERE favorite = 1", null, 0);
        }
        finally
        {
            done();
        }
    }

    public long getStationCount()
    {
        return getFavoritesCount();
    }

    /**
     * Stored stations that belong to the playlist group.
     */
    public List<Station> getStationsInList(long groupId)
    {
        List<Station> result = new ArrayList<>();
        for (Station station : getGroupedStations())
        {
            for (long id : station.getGroupIds())
            {
                if (id == groupId)
                {
                    result.add(station);
                    break;
                }
            }
        }
        return result;
    }

    private List<Station> getGroupedStations()
    {
        SQLiteDatabase db = readable();
        try
        {
            return queryStations(db, "s.group_ids IS NOT NULL AND s.group_ids <> ''", null, "s.position, s.rowid", false);
        }
        finally
        {
            done();
        }
    }

    /**
     * The favorite stations; isSelected() tells whether the feed is in each one's list.
     */
    public List<Playlist> getPlaylistsForPodcast(long feedId)
    {
        List<Playlist> result = getPlaylists();
        SQLiteDatabase db = readable();
        try
        {
            for (Playlist playlist : result)
            {
                playlist.setSelected(queryLong(db, "SELECT COUNT(*) FROM station_feeds WHERE station_id = ? AND station_lid = ? AND feed_id = ?",
                        args(playlist.getStationId(), playlist.getListId(), feedId), 0) > 0);
            }
        }
        finally
        {
            done();
        }
        return result;
    }

    public List<Playlist> getPlaylistsForFeed(long feedId)
    {
        return getPlaylistsForPodcast(feedId);
    }

    public List<Category> getPlaylistGroups()
    {
        List<Category> result = new ArrayList<>();
        SQLiteDatabase db = readable();
        try
        {
            Cursor cursor = db.rawQuery("SELECT * FROM categories ORDER BY position, _id", null);
            try
            {
                CategoryCursor categories = new CategoryCursor(cursor);
                while (cursor.moveToNext())
                {
                    result.add(categories.toCategory());
                }
            }
            finally
            {
                cursor.close();
            }
        }
        finally
        {
            done();
        }
        if (!result.isEmpty())
        {
            List<Station> stations = getGroupedStations();
            for (Category category : result)
            {
                category.addMatchingStations(stations);
            }
        }
        return result;
    }

    public Category getPlaylistGroup(long groupId)
    {
        for (Category category : getPlaylistGroups())
        {
            if (category.getId() == groupId)
            {
                return category;
            }
        }
        return null;
    }

    /**
     * The list id of a system station (1 secondary list, 3 primary list); -1 when none is stored,
     * so it matches no list (a station of the browser has list id 0).
     */
    public long getSystemListId(long stationId)
    {
        SQLiteDatabase db = readable();
        try
        {
            return queryLong(db, "SELECT station_lid FROM stations WHERE station_id = ? ORDER BY position, rowid LIMIT 1", args(stationId), -1);
        }
        finally
        {
            done();
        }
    }

    public long getListId(int stationId)
    {
        return getSystemListId(stationId);
    }

    public long getCursor(long stationId)
    {
        return getSystemListId(stationId);
    }

    /**
     * Empties one list (its feeds and episodes). The station row and the list settings stay.
     */
    public void clearStation(long stationId, long listId)
    {
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                db.delete("station_episodes", "station_id = ? AND station_lid = ?", args(stationId, listId));
                db.delete("station_feeds", "station_id = ? AND station_lid = ?", args(stationId, listId));
                ContentValues values = new ContentValues();
                values.put("loaded", 0);
                db.update("stations", values, "station_id = ? AND station_lid = ?", args(stationId, listId));
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    /**
     * Drops every list of the station and the station rows themselves.
     */
    public void clearStationData(long stationId)
    {
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                db.delete("station_episodes", "station_id = ?", args(stationId));
                db.delete("station_feeds", "station_id = ?", args(stationId));
                db.delete("stations", "station_id = ?", args(stationId));
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    /**
     * Drops a feed's episodes from every list but listen later, then its seasons and the
     * episodes that nothing else keeps (no list, no download).
     */
    public void clearFeedData(long feedId)
    {
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                db.delete("station_episodes", "station_id <> ? AND episode_id IN (SELECT episode_id FROM episodes WHERE feed_id = ?)",
                        args(LISTEN_LATER, feedId));
                db.delete("seasons", "feed_id = ?", args(feedId));
                db.delete("episodes", "feed_id = ? AND (file IS NULL OR file = '') AND episode_id NOT IN (SELECT episode_id FROM station_episodes)",
                        args(feedId));
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    /**
     * Marks the list for reloading; list id 0 marks every list of the station.
     */
    public void invalidateList(long stationId, long listId)
    {
        SQLiteDatabase db = writable();
        try
        {
            ContentValues values = new ContentValues();
            values.put("stale", 1);
            if (listId == 0)
            {
                db.update("stations", values, "station_id = ?", args(stationId));
            }
            else
            {
                db.update("stations", values, "station_id = ? AND station_lid = ?", args(stationId, listId));
            }
        }
        finally
        {
            done();
        }
    }

    public void markDirty(long stationId, long listId)
    {
        invalidateList(stationId, listId);
    }

    /**
     * Tells the screens showing the list to read it again (STATION_UPDATED).
     */
    public void refreshList(long stationId, long listId)
    {
        Intent intent = new Intent("STATION_UPDATED");
        intent.putExtra("stationId", stationId);
        intent.putExtra("listId", listId);
        StitcherApp.broadcast(intent);
    }

    public void refreshPlaylist(long stationId, long listId)
    {
        refreshList(stationId, listId);
    }

    /**
     * Marks the list to select next for reloading.
     */
    public void selectPlaylist(long stationId, long listId)
    {
        invalidateList(stationId, listId);
    }

    /**
     * Renames the favorite list and posts RENAME_CUSTOM_LIST.
     *
     * @return false when another favorite list already has the name
     */
    public boolean renamePlaylist(long listId, String name)
    {
        SQLiteDatabase db = writable();
        try
        {
            if (queryLong(db, "SELECT COUNT(*) FROM stations WHERE favorite = 1 AND station_lid <> ? AND name = ?", args(listId, name), 0) > 0)
            {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("name", name);
            db.update("stations", values, "favorite = 1 AND station_lid = ?", args(listId));
        }
        finally
        {
            done();
        }
        Intent intent = new Intent(StitcherApp.getAppContext(), PostService.class);
        intent.setAction("RENAME_CUSTOM_LIST");
        intent.putExtra("lid", listId);
        intent.putExtra("name", name);
        StitcherApp.launchService(intent);
        return true;
    }

    /**
     * Drops the favorite list with this list id, its contents and its settings.
     */
    public void deletePlaylist(long listId)
    {
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                db.delete("station_feeds", "station_lid = ? AND station_id IN (SELECT station_id FROM stations WHERE favorite = 1 AND station_lid = ?)",
                        args(listId, listId));
                db.delete("list_settings", "station_lid = ? AND station_id IN (SELECT station_id FROM stations WHERE favorite = 1 AND station_lid = ?)",
                        args(listId, listId));
                db.delete("stations", "favorite = 1 AND station_lid = ?", args(listId));
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    /**
     * True when the list was never saved, was cleared or was marked for reloading.
     */
    public boolean isStale(long stationId, long listId)
    {
        SQLiteDatabase db = readable();
        try
        {
            return queryLong(db, "SELECT COUNT(*) FROM stations WHERE station_id = ? AND station_lid = ? AND stale = 0 AND loaded > 0",
                    args(stationId, listId), 0) == 0;
        }
        finally
        {
            done();
        }
    }

    private void writeListSetting(long stationId, long listId, String column, Object value)
    {
        SQLiteDatabase db = writable();
        try
        {
            ContentValues values = new ContentValues();
            values.put("station_id", stationId);
            values.put("station_lid", listId);
            values.put(column, String.valueOf(value));
            upsert(db, "list_settings", values, "station_id = ? AND station_lid = ?", args(stationId, listId));
        }
        finally
        {
            done();
        }
    }

    private String readListSetting(long stationId, long listId, String column)
    {
        SQLiteDatabase db = readable();
        try
        {
            Cursor cursor = db.query("list_settings", new String[] { column }, "station_id = ? AND station_lid = ?",
                    args(stationId, listId), null, null, null);
            try
            {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
            finally
            {
                cursor.close();
            }
        }
        finally
        {
            done();
        }
    }

    public boolean isOfflineEnabled(long stationId, long listId)
    {
        return "1".equals(readListSetting(stationId, listId, "offline"));
    }

    public void setOfflineEnabled(long stationId, long listId, boolean enabled)
    {
        writeListSetting(stationId, listId, "offline", enabled ? 1 : 0);
    }

    public SortOptions.SortOrder getSortOrder(long stationId, long listId)
    {
        String order = readListSetting(stationId, listId, "sort_order");
        try
        {
            return (order == null) ? SortOptions.SortOrder.DEFAULT : SortOptions.SortOrder.valueOf(order);
        }
        catch (IllegalArgumentException e)
        {
            return SortOptions.SortOrder.DEFAULT;
        }
    }

    public void setSortOrder(long stationId, long listId, SortOptions.SortOrder order)
    {
        writeListSetting(stationId, listId, "sort_order", (order == null) ? SortOptions.SortOrder.DEFAULT : order);
    }

    private static Comparator<Episode> episodeOrder(SortOptions.SortOrder order)
    {
        switch (order)
        {
            case PUBLISHED_DATE_ASC: return Episode.byDateAsc;
            case PUBLISHED_DATE_DESC: return Episode.byDateDesc;
            case FEED_NAME_ASC: return Episode.bySortTitle;
            case HEARD_STATUS_ASC_PUBLISHED_DATE_DESC: return Episode.byHeardStatus;
            case DURATION_ASC_PUBLISHED_DATE_DESC: return Episode.byStatus;
            case DURATION_DESC_PUBLISHED_DATE_DESC: return Episode.byStatusDesc;
            case DOWNLOADED_ASC_PUBLISHED_DATE_DESC: return Episode.byLocalFirst;
            case EPISODE_NUMBER_ASC_PUBLISHED_DATE_ASC: return Episode.byProgress;
            case EPISODE_NUMBER_DESC_PUBLISHED_DATE_DESC: return Episode.byProgressDesc;
            default: return null;
        }
    }

    private static Comparator<Podcast> feedOrder(SortOptions.SortOrder order)
    {
        switch (order)
        {
            case PUBLISHED_DATE_ASC: return Podcast.firstEpisodeDateAscComparator;
            case PUBLISHED_DATE_DESC: return Podcast.firstEpisodeDateDescComparator;
            case FEED_NAME_ASC: return Podcast.titleComparator;
            case HEARD_STATUS_ASC_PUBLISHED_DATE_DESC: return Podcast.firstEpisodeHeardStatusComparator;
            case DURATION_ASC_PUBLISHED_DATE_DESC: return Podcast.firstEpisodeStatusComparator;
            case DURATION_DESC_PUBLISHED_DATE_DESC: return Podcast.firstEpisodeStatusDescComparator;
            case DOWNLOADED_ASC_PUBLISHED_DATE_DESC: return Podcast.cachedFirstComparator;
            default: return null;
        }
    }

    /**
     * Turns the ids of a Playlist2 into stored objects (unknown ones are dropped), in the
     * given direction.
     */
    public void populatePlaylist(Playlist2 playlist, boolean ascending)
    {
        if (playlist == null)
        {
            return;
        }
        boolean byLid = Playlist2.IdMode.LID.equals(playlist.getIdMode());
        for (int i = playlist.getItemCount() - 1; i >= 0; i--)
        {
            Object item = playlist.getItem(i);
            if (item instanceof Number)
            {
                long id = ((Number) item).longValue();
                switch (playlist.getPlaylistType())
                {
                    case EPISODES:
                        // in LID mode an episode stands for its feed
                        item = byLid ? getLatestEpisode(getPodcastById(id)) : getEpisode(id);
                        break;
                    case FEEDS:
                        item = getPodcastById(id);
                        break;
                    case STATIONS:
                        item = findStationById(id, byLid);
                        break;
                    case GROUPS:
                        item = getPlaylistGroup(id);
                        break;
                    default:
                        break;
                }
            }
            if (item == null)
            {
                playlist.removeItem(i);
            }
            else
            {
                playlist.setItem(i, item);
            }
        }
        if (!ascending)
        {
            for (int i = 0, j = playlist.getItemCount() - 1; i < j; i++, j--)
            {
                Object first = playlist.getItem(i);
                playlist.setItem(i, playlist.getItem(j));
                playlist.setItem(j, first);
            }
        }
    }

    private Station findStationById(long id, boolean byLid)
    {
        SQLiteDatabase db = readable();
        try
        {
            List<Station> stations = queryStations(db, byLid ? "s.station_lid = ?" : "s.station_id = ?", args(id), "s.station_lid", false);
            return stations.isEmpty() ? null : stations.get(0);
        }
        finally
        {
            done();
        }
    }

    /**
     * The feeds of a list in its sort order (saved order for DEFAULT).
     *
     * @param withEpisodes also fill in each feed's stored episodes, newest first
     */
    public List<Podcast> getStationFeeds(long stationId, long listId, boolean withEpisodes)
    {
        Comparator<Podcast> order = feedOrder(getSortOrder(stationId, listId));
        SQLiteDatabase db = readable();
        try
        {
            List<Podcast> feeds = readFeeds(db, "SELECT f.* FROM station_feeds sf JOIN feeds f ON f._id = sf.feed_id"
                    + " WHERE sf.station_id = ? AND sf.station_lid = ? ORDER BY sf.position, sf.rowid", args(stationId, listId));
            if (withEpisodes || order != null)
            {
                for (Podcast feed : feeds)
                {
                    feed.setEpisodes(readFeedEpisodes(db, feed));
                }
            }
            if (order != null)
            {
                Collections.sort(feeds, order);
            }
            return feeds;
        }
        finally
        {
            done();
        }
    }

    public List<Podcast> getFeeds(long stationId, long listId, boolean withEpisodes)
    {
        return getStationFeeds(stationId, listId, withEpisodes);
    }

    public List<Podcast> getPodcasts(long stationId, long listId, boolean withEpisodes)
    {
        return getStationFeeds(stationId, listId, withEpisodes);
    }

    public List<Podcast> getListItems(long stationId, long listId, boolean withEpisodes)
    {
        return getStationFeeds(stationId, listId, withEpisodes);
    }

    public List<Podcast> listPodcasts(long stationId, int listId, boolean withEpisodes)
    {
        return getStationFeeds(stationId, listId, withEpisodes);
    }

    /**
     * Makes the given feeds, in this order, the whole feed list of the station.
     */
    public void savePodcasts(long stationId, long listId, List<Podcast> feeds)
    {
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                writeStationFeeds(db, stationId, listId, feeds);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    private static void writeStationFeeds(SQLiteDatabase db, long stationId, long listId, List<Podcast> feeds)
    {
        db.delete("station_feeds", "station_id = ? AND station_lid = ?", args(stationId, listId));
        int position = 0;
        for (Podcast feed : feeds)
        {
            if (feed == null)
            {
                continue;
            }
            writeFeed(db, feed);
            ContentValues values = new ContentValues();
            values.put("station_id", stationId);
            values.put("station_lid", listId);
            values.put("feed_id", feed.getPodcastId());
            values.put("position", position++);
            db.insertWithOnConflict("station_feeds", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void removePodcasts(long stationId, long listId, List<Long> feedIds)
    {
        if (feedIds == null)
        {
            return;
        }
        SQLiteDatabase db = writable();
        try
        {
            for (Long feedId : feedIds)
            {
                db.delete("station_feeds", "station_id = ? AND station_lid = ? AND feed_id = ?", args(stationId, listId, feedId));
            }
        }
        finally
        {
            done();
        }
    }

    /**
     * Puts the feed into exactly the favorite stations whose list ids are given, then posts the
     * change with the given PostService action.
     */
    public void updateFavorites(List<Long> listIds, Podcast feed, long episodeId, String postAction)
    {
        if (feed == null)
        {
            return;
        }
        setFeedPlaylists(feed, listIds);
        Intent intent = new Intent(StitcherApp.getAppContext(), PostService.class);
        intent.setAction(postAction);
        intent.putExtra("slids", TextUtils.join("_", listIds));
        intent.putExtra("feedId", feed.getEffectiveId());
        intent.putExtra("episodeId", episodeId);
        StitcherApp.launchService(intent);
    }

    /**
     * Puts the feed into exactly the favorite stations whose list ids are given (appended at the
     * end of a list it joins).
     */
    public void setFeedPlaylists(Podcast feed, List<Long> listIds)
    {
        if (feed == null)
        {
            return;
        }
        List<Playlist> playlists = getPlaylists();
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                writeFeed(db, feed);
                for (Playlist playlist : playlists)
                {
                    boolean wanted = listIds != null && listIds.contains(playlist.getListId());
                    writeMembership(db, playlist.getStationId(), playlist.getListId(), feed.getPodcastId(), wanted);
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    private static void writeMembership(SQLiteDatabase db, long stationId, long listId, long feedId, boolean member)
    {
        if (!member)
        {
            db.delete("station_feeds", "station_id = ? AND station_lid = ? AND feed_id = ?", args(stationId, listId, feedId));
        }
        else if (queryLong(db, "SELECT COUNT(*) FROM station_feeds WHERE station_id = ? AND station_lid = ? AND feed_id = ?",
                args(stationId, listId, feedId), 0) == 0)
        {
            ContentValues values = new ContentValues();
            values.put("station_id", stationId);
            values.put("station_lid", listId);
            values.put("feed_id", feedId);
            values.put("position", queryLong(db, "SELECT MAX(position) + 1 FROM station_feeds WHERE station_id = ? AND station_lid = ?",
                    args(stationId, listId), 0));
            db.insert("station_feeds", null, values);
        }
    }

    // ---------------------------------------------------------------------------------------
    // saving what the loaders fetch

    /**
     * Saves a station and, when it has any, its feeds (with their episodes) as its list. The
     * favorite mark and position of a stored station stay.
     */
    public void saveStation(Station station)
    {
        if (station == null)
        {
            return;
        }
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                writeStation(db, station);
                if (!station.getPodcasts().isEmpty())
                {
                    writeStationFeeds(db, station.getStationId(), station.getListId(), station.getPodcasts());
                    for (Podcast feed : station.getPodcasts())
                    {
                        writeFeedDetails(db, feed);
                    }
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    private static void writeStation(SQLiteDatabase db, Station station)
    {
        ContentValues values = stationValues(station);
        values.put("loaded", System.currentTimeMillis());
        values.put("stale", 0);
        upsert(db, "stations", values, "station_id = ? AND station_lid = ?", args(station.getStationId(), station.getListId()));
    }

    /**
     * Replaces the user's favorite stations with these, in this order. Stations that are no
     * longer favorites have their data dropped on the database thread.
     */
    public void saveFavoriteStations(List<? extends Station> stations)
    {
        Set<Long> kept = new HashSet<>();
        Set<Long> dropped = new HashSet<>();
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                for (Station old : queryStations(db, "s.favorite = 1", null, null, false))
                {
                    dropped.add(old.getStationId());
                }
                ContentValues reset = new ContentValues();
                reset.put("favorite", 0);
                db.update("stations", reset, null, null);
                int position = 0;
                for (Station station : stations)
                {
                    ContentValues values = stationValues(station);
                    values.put("favorite", 1);
                    values.put("position", position++);
                    upsert(db, "stations", values, "station_id = ? AND station_lid = ?", args(station.getStationId(), station.getListId()));
                    if (!station.getPodcasts().isEmpty())
                    {
                        writeStationFeeds(db, station.getStationId(), station.getListId(), station.getPodcasts());
                    }
                    kept.add(station.getStationId());
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
        for (Long stationId : dropped)
        {
            if (!kept.contains(stationId) && !isSystemStation(stationId))
            {
                enqueue(new StationClearTask(this, "clear station " + stationId, stationId));
            }
        }
    }

    /**
     * Replaces the playlist groups; each group's stations are stored with the group among their
     * group ids.
     */
    public void savePlaylistGroups(List<Category> groups)
    {
        Map<String, Station> stations = new LinkedHashMap<>();
        Map<String, List<Long>> groupIds = new HashMap<>();
        for (Category group : groups)
        {
            for (Station station : group.getStations())
            {
                String key = station.getStationId() + "/" + station.getListId();
                stations.put(key, station);
                if (!groupIds.containsKey(key))
                {
                    groupIds.put(key, new ArrayList<Long>());
                }
                groupIds.get(key).add(group.getId());
            }
        }
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                db.delete("categories", null, null);
                ContentValues noGroups = new ContentValues();
                noGroups.putNull("group_ids");
                db.update("stations", noGroups, null, null);
                int position = 0;
                for (Category group : groups)
                {
                    ContentValues values = new ContentValues();
                    values.put("_id", group.getId());
                    values.put("name", group.getName());
                    values.put("color", group.getColor());
                    values.put("thumbnail", group.getThumb());
                    values.put("position", position++);
                    db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                for (Map.Entry<String, Station> entry : stations.entrySet())
                {
                    Station station = entry.getValue();
                    List<Long> ids = groupIds.get(entry.getKey());
                    long[] array = new long[ids.size()];
                    for (int i = 0; i < array.length; i++)
                    {
                        array[i] = ids.get(i);
                    }
                    station.setGroupIds(array);
                    upsert(db, "stations", stationValues(station), "station_id = ? AND station_lid = ?",
                            args(station.getStationId(), station.getListId()));
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    public void saveGenres(List<Tag> genres)
    {
        SQLiteDatabase db = writable();
        try
        {
            for (Tag genre : genres)
            {
                ContentValues values = new ContentValues();
                values.put("_id", genre.getTagId());
                values.put("name", genre.getTagName());
                values.put("color", genre.getColorHex());
                db.insertWithOnConflict("genres", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        finally
        {
            done();
        }
    }

    /**
     * Saves a feed with its seasons and episodes.
     */
    public void saveFeed(Podcast feed)
    {
        if (feed == null)
        {
            return;
        }
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                writeFeed(db, feed);
                writeFeedDetails(db, feed);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    private static void writeFeedDetails(SQLiteDatabase db, Podcast feed)
    {
        for (Season season : feed.getTopics())
        {
            writeSeason(db, season, feed.getPodcastId());
        }
        for (Episode episode : feed.getEpisodes())
        {
            writeEpisode(db, episode, feed.getPodcastId());
        }
    }

    /**
     * Saves episodes of a feed (the group getEpisodeGroup gives).
     */
    public void saveEpisodeGroup(Podcast feed, List<Episode> episodes)
    {
        if (feed == null || episodes == null)
        {
            return;
        }
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                for (Episode episode : episodes)
                {
                    writeEpisode(db, episode, feed.getPodcastId());
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    /**
     * Saves episodes (and their feeds) into an episode list.
     *
     * @param clearOld replace the list rather than add to it
     * @param prepend  put the new episodes before the stored ones instead of after them
     */
    public void saveStationEpisodes(long stationId, long listId, List<Episode> episodes, boolean clearOld, boolean prepend)
    {
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                if (clearOld)
                {
                    db.delete("station_episodes", "station_id = ? AND station_lid = ?", args(stationId, listId));
                }
                long position = prepend
                        ? queryLong(db, "SELECT MIN(position) FROM station_episodes WHERE station_id = ? AND station_lid = ?", args(stationId, listId), 0) - episodes.size()
                        : queryLong(db, "SELECT MAX(position) + 1 FROM station_episodes WHERE station_id = ? AND station_lid = ?", args(stationId, listId), 0);
                for (Episode episode : episodes)
                {
                    if (episode.getFeed() != null)
                    {
                        writeFeed(db, episode.getFeed());
                    }
                    writeEpisode(db, episode, feedIdOf(episode));
                    ContentValues values = new ContentValues();
                    values.put("station_id", stationId);
                    values.put("station_lid", listId);
                    values.put("episode_id", episode.getId());
                    values.put("position", position++);
                    values.put("type_id", episode.getSource() == null ? 0 : episode.getSource().ordinal());
                    values.put("type", episode.getSourceTitle());
                    values.put("reason", episode.getSourceLogo());
                    values.put("loaded", TextUtils.isEmpty(episode.getUrl()) ? 0 : 1);
                    db.insertWithOnConflict("station_episodes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                ContentValues loaded = new ContentValues();
                loaded.put("loaded", System.currentTimeMillis());
                loaded.put("stale", 0);
                db.update("stations", loaded, "station_id = ? AND station_lid = ?", args(stationId, listId));
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    /**
     * The episodes of an episode list; sorted by the list's sort order, or in saved order.
     */
    public List<Episode> getStationEpisodes(long stationId, long listId, boolean sorted)
    {
        List<Episode> episodes;
        SQLiteDatabase db = readable();
        try
        {
            episodes = readEpisodes(db, LIST_EPISODE_SELECT, args(stationId, listId), null);
        }
        finally
        {
            done();
        }
        Comparator<Episode> order = sorted ? episodeOrder(getSortOrder(stationId, listId)) : null;
        if (order != null)
        {
            Collections.sort(episodes, order);
        }
        return episodes;
    }

    public void saveRecommendations(long feedId, List<Podcast> feeds)
    {
        savePodcasts(RECOMMENDATIONS, feedId, feeds);
    }

    // ---------------------------------------------------------------------------------------
    // feeds

    public Podcast getPodcastById(long feedId)
    {
        SQLiteDatabase db = readable();
        try
        {
            return readFeed(db, feedId);
        }
        finally
        {
            done();
        }
    }

    public Podcast getPodcast(long feedId)
    {
        return getPodcastById(feedId);
    }

    public Podcast getFeed(long feedId)
    {
        return getPodcastById(feedId);
    }

    public Podcast findStation(long feedId)
    {
        return getPodcastById(feedId);
    }

    public Podcast findPodcast(long feedId)
    {
        return getPodcastById(feedId);
    }

    public Podcast getFeedForEpisode(long episodeId)
    {
        SQLiteDatabase db = readable();
        try
        {
            long feedId = queryLong(db, "SELECT feed_id FROM episodes WHERE episode_id = ?", args(episodeId), 0);
            return (feedId == 0) ? null : readFeed(db, feedId);
        }
        finally
        {
            done();
        }
    }

    public Podcast getLatestFeed(long episodeId)
    {
        return getFeedForEpisode(episodeId);
    }

    public Podcast getEpisodeGroup(long episodeId)
    {
        return getFeedForEpisode(episodeId);
    }

    /**
     * Saves the feed row (not its episodes).
     */
    public void updateFeed(Podcast feed)
    {
        if (feed == null)
        {
            return;
        }
        SQLiteDatabase db = writable();
        try
        {
            writeFeed(db, feed);
        }
        finally
        {
            done();
        }
    }

    public void updatePodcast(Podcast feed)
    {
        updateFeed(feed);
    }

    /**
     * Stores the feed's heard status.
     */
    public void updatePodcastState(Podcast feed, int heardStatus)
    {
        if (feed == null)
        {
            return;
        }
        feed.setSourceType(heardStatus);
        SQLiteDatabase db = writable();
        try
        {
            ContentValues values = new ContentValues();
            values.put("heard", heardStatus);
            db.update("feeds", values, "_id = ?", args(feed.getPodcastId()));
        }
        finally
        {
            done();
        }
    }

    /**
     * Flips the feed's favorite mark in the store, adds it to or removes it from the user's first
     * favorites list and posts ADD_LIVE_FAVORITE or REMOVE_LIVE_FAVORITE. The feed object is left
     * as it is.
     */
    public void updateFavorite(Podcast feed, long episodeId)
    {
        if (feed == null)
        {
            return;
        }
        boolean favorite = !feed.isFavorite();
        long listId = getSystemListId(FAVORITES);
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                writeFeed(db, feed);
                ContentValues values = new ContentValues();
                values.put("favorite", favorite ? 1 : 0);
                db.update("feeds", values, "_id = ?", args(feed.getPodcastId()));
                writeMembership(db, FAVORITES, listId, feed.getPodcastId(), favorite);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
        Intent intent = new Intent(StitcherApp.getAppContext(), PostService.class);
        intent.setAction(favorite ? "ADD_LIVE_FAVORITE" : "REMOVE_LIVE_FAVORITE");
        intent.putExtra("stationId", FAVORITES);
        intent.putExtra("listId", listId);
        intent.putExtra("feedId", feed.getEffectiveId());
        intent.putExtra("episodeId", episodeId);
        StitcherApp.launchService(intent);
    }

    /**
     * updateFavorite, then the feed object takes the new mark.
     */
    public void favoriteFeed(Podcast feed, long episodeId)
    {
        if (feed != null)
        {
            updateFavorite(feed, episodeId);
            feed.setExpanded(!feed.isExpanded());
        }
    }

    /**
     * Adds the feed to the banned list (station 7) and drops its episodes from the other lists.
     *
     * @return false when it was banned already
     */
    public boolean banFeed(Podcast feed)
    {
        SQLiteDatabase db = writable();
        try
        {
            if (queryLong(db, "SELECT COUNT(*) FROM station_feeds WHERE station_id = ? AND station_lid = 0 AND feed_id = ?",
                    args(BANNED, feed.getPodcastId()), 0) > 0)
            {
                return false;
            }
            writeFeed(db, feed);
            writeMembership(db, BANNED, 0, feed.getPodcastId(), true);
        }
        finally
        {
            done();
        }
        enqueue(new FeedClearTask(this, "clear feed " + feed.getPodcastId(), feed.getPodcastId()));
        return true;
    }

    /**
     * @return true when any of the feeds was banned
     */
    public boolean unbanFeedIds(List<Long> feedIds)
    {
        int removed = 0;
        SQLiteDatabase db = writable();
        try
        {
            for (Long feedId : feedIds)
            {
                removed += db.delete("station_feeds", "station_id = ? AND station_lid = 0 AND feed_id = ?", args(BANNED, feedId));
            }
        }
        finally
        {
            done();
        }
        return removed > 0;
    }

    /**
     * 2 when every stored episode of the feed is heard, 1 when any is heard or partly heard,
     * else 0.
     */
    public int getFeedHeardStatus(Podcast feed)
    {
        if (feed == null)
        {
            return 0;
        }
        SQLiteDatabase db = readable();
        try
        {
            Cursor cursor = db.rawQuery("SELECT COUNT(*), SUM(heard = 2), SUM(heard > 0) FROM episodes WHERE feed_id = ?", args(feed.getPodcastId()));
            try
            {
                if (!cursor.moveToFirst() || cursor.getInt(0) == 0)
                {
                    return 0;
                }
                return (cursor.getInt(1) == cursor.getInt(0)) ? 2 : (cursor.getInt(2) > 0 ? 1 : 0);
            }
            finally
            {
                cursor.close();
            }
        }
        finally
        {
            done();
        }
    }

    /**
     * The genre with this id, or null.
     */
    public Tag getTag(long genreId)
    {
        SQLiteDatabase db = readable();
        try
        {
            Cursor cursor = db.rawQuery("SELECT * FROM genres WHERE _id = ?", args(genreId));
            try
            {
                return cursor.moveToFirst() ? new GenreCursor(cursor).toGenre() : null;
            }
            finally
            {
                cursor.close();
            }
        }
        finally
        {
            done();
        }
    }

    /**
     * The id of the feed's newest stored episode, or 0.
     */
    public long getFeedEntry(long feedId)
    {
        SQLiteDatabase db = readable();
        try
        {
            return queryLong(db, "SELECT e.episode_id FROM episodes e WHERE e.feed_id = ? ORDER BY " + NEWEST_FIRST + " LIMIT 1", args(feedId), 0);
        }
        finally
        {
            done();
        }
    }

    // ---------------------------------------------------------------------------------------
    // episodes

    public Episode getEpisode(long episodeId)
    {
        SQLiteDatabase db = readable();
        try
        {
            return readEpisode(db, episodeId);
        }
        finally
        {
            done();
        }
    }

    /**
     * The feed's newest stored episode, or null.
     */
    public Episode getLatestEpisode(Podcast feed)
    {
        if (feed == null)
        {
            return null;
        }
        SQLiteDatabase db = readable();
        try
        {
            List<Episode> episodes = readEpisodes(db, EPISODE_SELECT + " WHERE e.feed_id = ? ORDER BY " + NEWEST_FIRST + " LIMIT 1",
                    args(feed.getPodcastId()), feed);
            return episodes.isEmpty() ? null : episodes.get(0);
        }
        finally
        {
            done();
        }
    }

    public Episode getEpisodeForPodcast(Podcast feed)
    {
        return getLatestEpisode(feed);
    }

    /**
     * The feed's stored episodes, newest first.
     */
    public List<Episode> getEpisodes(Podcast feed)
    {
        if (feed == null)
        {
            return new ArrayList<>();
        }
        SQLiteDatabase db = readable();
        try
        {
            return readFeedEpisodes(db, feed);
        }
        finally
        {
            done();
        }
    }

    /**
     * Episodes with a downloaded audio file or image.
     */
    public List<Episode> getStoredEpisodes()
    {
        SQLiteDatabase db = readable();
        try
        {
            return readEpisodes(db, EPISODE_SELECT + " WHERE IFNULL(e.file, '') <> '' OR IFNULL(e.image_file, '') <> ''", null, null);
        }
        finally
        {
            done();
        }
    }

    /**
     * Saves the episode; a stored row keeps its download columns.
     */
    public void updateEpisode(Episode episode)
    {
        if (episode == null)
        {
            return;
        }
        SQLiteDatabase db = writable();
        try
        {
            writeEpisode(db, episode, feedIdOf(episode));
        }
        finally
        {
            done();
        }
    }

    public void saveEpisode(Episode episode)
    {
        updateEpisode(episode);
    }

    /**
     * Sets the episode's heard status; storing it is queued on the database thread.
     */
    public void updateEpisode(Episode episode, int heardStatus)
    {
        if (episode != null)
        {
            episode.setHeardStatus(heardStatus);
            enqueue(new EpisodeStateTask(this, "heard status " + episode.getId(), episode, heardStatus));
        }
    }

    /**
     * Sets and stores the episode's heard status; the feed's status follows on the database
     * thread.
     */
    public void updateEpisodeState(Episode episode, int heardStatus)
    {
        if (episode == null)
        {
            return;
        }
        episode.setHeardStatus(heardStatus);
        updateEpisodeColumns(episode.getId(), "heard", heardStatus);
        Podcast feed = episode.getFeed();
        if (feed != null)
        {
            enqueue(new PodcastStateTask(this, "feed heard status " + feed.getPodcastId(), feed, getFeedHeardStatus(feed)));
        }
    }

    public void setHeardStatus(Episode episode, int heardStatus)
    {
        updateEpisodeState(episode, heardStatus);
    }

    /**
     * Stores the heard status and the bookmark offset.
     */
    public void updateHeardEpisode(Episode episode)
    {
        if (episode != null)
        {
            updateEpisodeColumns(episode.getId(), "heard", episode.getHeardStatus(), "offset", episode.getDownloadState());
        }
    }

    public void updatePartlyHeardEpisode(Episode episode)
    {
        updateHeardEpisode(episode);
    }

    /**
     * Saves the episode, with its bookmark, on the database thread.
     */
    public void updateBookmark(Episode episode)
    {
        if (episode != null)
        {
            enqueue(new EpisodeSaveTask(this, "bookmark " + episode.getId(), episode));
        }
    }

    public void thumbsUp(long episodeId)
    {
        updateEpisodeColumns(episodeId, "episode_rating", 1);
    }

    public void thumbsDown(long episodeId)
    {
        updateEpisodeColumns(episodeId, "episode_rating", -1);
    }

    private void updateEpisodeColumns(long episodeId, Object... columnsAndValues)
    {
        ContentValues values = new ContentValues();
        for (int i = 0; i + 1 < columnsAndValues.length; i += 2)
        {
            Object value = columnsAndValues[i + 1];
            if (value == null)
            {
                values.putNull((String) columnsAndValues[i]);
            }
            else
            {
                values.put((String) columnsAndValues[i], String.valueOf(value));
            }
        }
        updateEpisodeValues(episodeId, values);
    }

    public void updateEpisodeValues(long episodeId, ContentValues values)
    {
        ContentValues filtered = EPISODES.filterValues(values);
        if (filtered.size() == 0)
        {
            return;
        }
        SQLiteDatabase db = writable();
        try
        {
            db.update("episodes", filtered, "episode_id = ?", args(episodeId));
        }
        finally
        {
            done();
        }
    }

    /**
     * Forgets the episode's downloaded audio and image; the files are left to the storage
     * cleanup, which keeps only the files collectDownloads lists.
     */
    public void deleteEpisode(Episode episode)
    {
        if (episode == null)
        {
            return;
        }
        episode.setLocalFile(null);
        episode.setStation(null);
        episode.setDownloadStatus(DOWNLOAD_NONE);
        updateEpisodeColumns(episode.getId(), "file", null, "image_file", null);
    }

    /**
     * Marks front-page rows [start, end) loaded.
     */
    public void updateRange(long start, long end)
    {
        SQLiteDatabase db = writable();
        try
        {
            ContentValues values = new ContentValues();
            values.put("loaded", 1);
            db.update("station_episodes", values, "station_id = ? AND station_lid = 0 AND position >= ? AND position < ?",
                    args(FRONT_PAGE, start, end));
        }
        finally
        {
            done();
        }
    }

    /**
     * Queues updateRange for the front-page rows [start, start + count).
     */
    public void markFrontPageLoaded(int start, int count)
    {
        enqueue(new RangeUpdateTask(this, "front page " + start + "+" + count, start, start + count));
    }

    /**
     * Front-page rows whose episode details are still to be loaded.
     */
    public long getPendingFrontPageCount()
    {
        SQLiteDatabase db = readable();
        try
        {
            return queryLong(db, "SELECT COUNT(*) FROM station_episodes WHERE station_id = ? AND station_lid = 0 AND loaded = 0", args(FRONT_PAGE), 0);
        }
        finally
        {
            done();
        }
    }

    /**
     * Heard means fully heard (status 2).
     */
    public boolean isEpisodeHeard(Episode episode)
    {
        SQLiteDatabase db = readable();
        try
        {
            return queryLong(db, "SELECT heard FROM episodes WHERE episode_id = ?", args(episode.getId()), episode.getHeardStatus()) == 2;
        }
        finally
        {
            done();
        }
    }

    /**
     * A favorite episode is one on the listen-later list.
     */
    public boolean isEpisodeFavorite(Episode episode)
    {
        return isInList(LISTEN_LATER, 0, episode.getId());
    }

    private boolean isInList(long stationId, long listId, long episodeId)
    {
        SQLiteDatabase db = readable();
        try
        {
            return queryLong(db, "SELECT COUNT(*) FROM station_episodes WHERE station_id = ? AND station_lid = ? AND episode_id = ?",
                    args(stationId, listId, episodeId), 0) > 0;
        }
        finally
        {
            done();
        }
    }

    /**
     * True when the episode is on the listen-later list.
     */
    public boolean isSaved(Episode episode)
    {
        return episode != null && isInList(LISTEN_LATER, 0, episode.getId());
    }

    // ---------------------------------------------------------------------------------------
    // the play queue

    public List<Episode> getAllEpisodes()
    {
        synchronized (queue)
        {
            return new ArrayList<>(queue);
        }
    }

    public List<Episode> getPlaylistEpisodes()
    {
        return getAllEpisodes();
    }

    /**
     * The queue after the episode last played (all of it when that one is not queued).
     */
    public Collection<Episode> getUpcomingEpisodes()
    {
        synchronized (queue)
        {
            int index = Episode.indexOf(Long.valueOf(lastPlayedEpisodeId), queue);
            return new ArrayList<>(queue.subList(index + 1, queue.size()));
        }
    }

    public void setLastPlayedEpisode(Episode episode)
    {
        synchronized (queue)
        {
            lastPlayedEpisodeId = (episode == null) ? 0 : episode.getId();
        }
    }

    public Episode getEpisodeAt(int index)
    {
        synchronized (queue)
        {
            return (index >= 0 && index < queue.size()) ? queue.get(index) : null;
        }
    }

    /**
     * The index when it is inside the queue, else 0; -1 for an empty queue.
     */
    public int getValidIndex(int index)
    {
        synchronized (queue)
        {
            return queue.isEmpty() ? -1 : ((index >= 0 && index < queue.size()) ? index : 0);
        }
    }

    /**
     * The feed whose episodes fill the queue, or 0.
     */
    public long getFeedId()
    {
        synchronized (queue)
        {
            return queueFeedId;
        }
    }

    public int indexOfEpisode(long episodeId)
    {
        synchronized (queue)
        {
            return Episode.indexOf(Long.valueOf(episodeId), queue);
        }
    }

    public void removeEpisode(Episode episode)
    {
        if (episode == null)
        {
            return;
        }
        synchronized (queue)
        {
            int index = Episode.indexOf(episode, queue);
            if (index >= 0)
            {
                queue.remove(index);
            }
        }
    }

    private int setQueue(List<Episode> episodes, long feedId, int index)
    {
        synchronized (queue)
        {
            queue.clear();
            queue.addAll(episodes);
            queueFeedId = feedId;
            return queue.isEmpty() ? -1 : Math.max(0, Math.min(index, queue.size() - 1));
        }
    }

    /**
     * Queues the feed's episodes, newest first.
     *
     * @return the index of the episode, 0 when it is not among them, -1 for none
     */
    public int findFeedIndex(long feedId, long episodeId)
    {
        Podcast feed = getPodcastById(feedId);
        List<Episode> episodes = (feed == null) ? new ArrayList<Episode>() : getEpisodes(feed);
        return setQueue(episodes, feedId, Math.max(0, Episode.indexOf(Long.valueOf(episodeId), episodes)));
    }

    /**
     * Queues a station: an episode list in its sort order, or for a feed list the newest
     * unheard episode of each feed.
     *
     * @param contextId the episode, or the feed, to start at; otherwise position is used
     */
    public int findIndexForStation(long stationId, long listId, long contextId, int position)
    {
        List<Episode> episodes = getStationEpisodes(stationId, listId, true);
        if (episodes.isEmpty())
        {
            for (Podcast feed : getStationFeeds(stationId, listId, false))
            {
                Episode episode = newestUnheard(feed);
                if (episode != null)
                {
                    episodes.add(episode);
                }
            }
        }
        int index = Episode.indexOf(Long.valueOf(contextId), episodes);
        for (int i = 0; index < 0 && contextId != 0 && i < episodes.size(); i++)
        {
            if (episodes.get(i).getFeedId() == contextId)
            {
                index = i;
            }
        }
        return setQueue(episodes, 0, index >= 0 ? index : position);
    }

    private Episode newestUnheard(Podcast feed)
    {
        for (Episode episode : getEpisodes(feed))
        {
            if (episode.getHeardStatus() != 2)
            {
                return episode;
            }
        }
        return null;
    }

    /**
     * The playlist of a seed feed: its newest episode (unless the feed was deleted), then, when
     * asked for, the newest episode of each feed recommended for it.
     */
    public List<Episode> loadFeedPlaylist(long seedId, boolean isDeleted, boolean playRandomAfter)
    {
        List<Episode> episodes = new ArrayList<>();
        if (!isDeleted)
        {
            Episode seed = getLatestEpisode(getPodcastById(seedId));
            if (seed != null)
            {
                episodes.add(seed);
            }
        }
        if (playRandomAfter)
        {
            for (Podcast feed : getStationFeeds(RECOMMENDATIONS, seedId, false))
            {
                Episode episode = getLatestEpisode(feed);
                if (episode != null && Episode.indexOf(episode, episodes) < 0)
                {
                    episodes.add(episode);
                }
            }
        }
        return episodes;
    }

    /**
     * Queues the given episodes (a deleted seed feed's own episodes left out) and returns the
     * index to start at.
     */
    public int findIndexInList(long seedId, boolean isDeleted, List<Episode> episodes, int scrollPosition, boolean playRandomAfter)
    {
        List<Episode> items = new ArrayList<>();
        Episode start = (episodes != null && scrollPosition >= 0 && scrollPosition < episodes.size()) ? episodes.get(scrollPosition) : null;
        if (episodes != null)
        {
            for (Episode episode : episodes)
            {
                if (!(isDeleted && episode.getFeedId() == seedId))
                {
                    items.add(episode);
                }
            }
        }
        int index = (start == null) ? 0 : Episode.indexOf(start, items);
        return setQueue(items, seedId, Math.max(0, index));
    }

    // ---------------------------------------------------------------------------------------
    // downloads

    /**
     * Records a finished download into dir: the audio file name, and the image when it is there.
     */
    public void markDownloaded(Episode episode, File dir)
    {
        if (episode == null)
        {
            return;
        }
        episode.setLocalFile(UrlUtils.episodeAudioName(episode));
        String imageName = UrlUtils.imageFileName(episode.getImageUrl());
        if (dir != null && imageName != null && new File(dir, imageName).exists())
        {
            episode.setStation(imageName);
        }
        episode.setRetries(0);
        episode.setDownloadStatus(DOWNLOAD_DONE);
        updateEpisodeColumns(episode.getId(), "file", episode.getLocalFile(), "image_file", episode.getStation(), "retry", 0);
    }

    /**
     * Records an episode whose audio was already on the device.
     *
     * @param fileName the file's name, or null for the standard one
     */
    public void markCached(long episodeId, String fileName)
    {
        updateEpisodeColumns(episodeId, "file", (fileName != null) ? fileName : UrlUtils.episodeAudioName(new Episode(episodeId)), "retry", 0);
    }

    /**
     * A finished playback prefetch: the episode no longer counts failed tries.
     */
    public void markDownloaded(Episode episode)
    {
        if (episode != null)
        {
            episode.setRetries(0);
            enqueue(new RetryUpdateTask(this, "retry reset " + episode.getId(), 0, episode));
        }
    }

    public void markDownloadFailed(Episode episode)
    {
        if (episode != null)
        {
            episode.setRetries(episode.getRetries() + 1);
            enqueue(new RetryUpdateTask(this, "retry " + episode.getId(), episode.getRetries(), episode));
        }
    }

    /**
     * A new playback source: its failed tries start over.
     */
    public void resetEpisode(Episode episode)
    {
        if (episode != null)
        {
            episode.setRetries(0);
            enqueue(new RetryUpdateTask(this, "retry reset " + episode.getId(), 0, episode));
        }
    }

    /**
     * The episode could not be loaded: its playback cache file is forgotten.
     */
    public void markEpisodeError(Episode episode)
    {
        if (episode != null)
        {
            updateEpisodeFile(episode.getId(), null);
            episode.setCoverUrl(null);
        }
    }

    /**
     * Records the playback cache file (null for none).
     */
    public void updateEpisodeFile(long episodeId, String fileName)
    {
        updateEpisodeColumns(episodeId, "playlist_file", fileName);
    }

    /**
     * Drops a download that failed or cannot be made; it counts as one more failed try.
     */
    public void removeDownload(Episode episode)
    {
        if (episode != null)
        {
            enqueue(new EpisodeDeleteTask(this, "delete download " + episode.getId(), episode));
            markDownloadFailed(episode);
        }
    }

    /**
     * Failed downloads get their tries back.
     */
    public void resetDownloads()
    {
        SQLiteDatabase db = writable();
        try
        {
            ContentValues values = new ContentValues();
            values.put("retry", 0);
            db.update("episodes", values, "retry > 0", null);
        }
        finally
        {
            done();
        }
    }

    /**
     * Works out the downloads for offline listening: the episodes of every list kept offline
     * (for a feed list, each feed's newest unheard episode) that have a media url and a stored
     * feed.
     *
     * @param onDevice     gets the wanted episodes that are downloaded
     * @param queue        is refilled with the wanted episodes still to download
     * @param cachedFiles  gets the file names to keep (audio and images)
     * @param droppedFiles gets the file names of downloads no longer wanted; they are forgotten
     * @param onDeviceImages gets the image file names of the downloaded episodes
     * @return every wanted episode
     */
    public List<Episode> collectDownloads(List<Episode> onDevice, ArrayList<Episode> queue, TreeSet<String> cachedFiles,
                                          TreeSet<String> droppedFiles, List onDeviceImages)
    {
        List<long[]> lists = new ArrayList<>();
        SQLiteDatabase db = readable();
        try
        {
            Cursor cursor = db.rawQuery("SELECT station_id, station_lid FROM list_settings WHERE offline = 1", null);
            try
            {
                while (cursor.moveToNext())
                {
                    lists.add(new long[] { cursor.getLong(0), cursor.getLong(1) });
                }
            }
            finally
            {
                cursor.close();
            }
        }
        finally
        {
            done();
        }

        List<Episode> wanted = new ArrayList<>();
        Set<Long> wantedIds = new HashSet<>();
        for (long[] list : lists)
        {
            List<Episode> episodes = getStationEpisodes(list[0], list[1], true);
            if (episodes.isEmpty())
            {
                for (Podcast feed : getStationFeeds(list[0], list[1], false))
                {
                    Episode episode = newestUnheard(feed);
                    if (episode != null)
                    {
                        episodes.add(episode);
                    }
                }
            }
            for (Episode episode : episodes)
            {
                // the download service reports every episode with its feed
                if (episode.getFeed() != null && !TextUtils.isEmpty(episode.getMediaUrl()) && wantedIds.add(episode.getId()))
                {
                    wanted.add(episode);
                }
            }
        }

        queue.clear();
        for (Episode episode : wanted)
        {
            if (episode.hasLocalFile())
            {
                onDevice.add(episode);
                cachedFiles.add(episode.getAudioFileName());
                if (!TextUtils.isEmpty(episode.getMediaImageFileName()))
                {
                    cachedFiles.add(episode.getMediaImageFileName());
                    onDeviceImages.add(episode.getMediaImageFileName());
                }
            }
            else if (episode.getRetries() < MAX_RETRIES)
            {
                queue.add(episode);
            }
        }

        for (Episode episode : getStoredEpisodes())
        {
            if (!wantedIds.contains(episode.getId()) && episode.hasLocalFile())
            {
                droppedFiles.add(episode.getAudioFileName());
                deleteEpisode(episode);
            }
        }
        return wanted;
    }

    // ---------------------------------------------------------------------------------------
    // preload queue

    public void addPreloadItem(String url, int sizeKB, long episodeId, boolean ping)
    {
        SQLiteDatabase db = writable();
        try
        {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("attempts", 0);
            values.put("url", url);
            values.put("episode_id", episodeId);
            values.put("size", sizeKB);
            values.put("ping", ping ? 1 : 0);
            db.insert("preloads", null, values);
        }
        finally
        {
            done();
        }
    }

    public List<EpisodeDownload> getPreloadItems()
    {
        List<EpisodeDownload> result = new ArrayList<>();
        SQLiteDatabase db = readable();
        try
        {
            Cursor cursor = db.rawQuery("SELECT * FROM preloads ORDER BY _id", null);
            try
            {
                EpisodeDownloadCursor items = new EpisodeDownloadCursor(cursor);
                while (cursor.moveToNext())
                {
                    result.add(items.toDownload());
                }
            }
            finally
            {
                cursor.close();
            }
        }
        finally
        {
            done();
        }
        return result;
    }

    public void removePreloadItem(long id)
    {
        deleteRow("preloads", id);
    }

    public void setPreloadAttempts(long id, int attempts)
    {
        setAttempts("preloads", id, attempts);
    }

    /**
     * Queues the favorites to preload: EpisodeDownload items as they are, Episode items by their
     * media url with a 1 KB size. Episodes already queued, and those in skipEpisodeIds (already
     * offline), are left out.
     */
    public void updatePreloads(List<?> items, long[] skipEpisodeIds)
    {
        Set<Long> skip = new HashSet<>();
        for (EpisodeDownload queued : getPreloadItems())
        {
            skip.add(queued.getEpisodeId());
        }
        for (int i = 0; skipEpisodeIds != null && i < skipEpisodeIds.length; i++)
        {
            skip.add(skipEpisodeIds[i]);
        }
        for (Object item : items)
        {
            if (item instanceof EpisodeDownload)
            {
                EpisodeDownload download = (EpisodeDownload) item;
                if (skip.add(download.getEpisodeId()))
                {
                    addPreloadItem(download.getUrl(), download.getPreloadSize(), download.getEpisodeId(), download.shouldPing());
                }
            }
            else if (item instanceof Episode)
            {
                Episode episode = (Episode) item;
                if (!TextUtils.isEmpty(episode.getMediaUrl()) && skip.add(episode.getId()))
                {
                    addPreloadItem(episode.getMediaUrl(), 1, episode.getId(), true);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // pending posts

    public void addPendingPost(String url, String body)
    {
        SQLiteDatabase db = writable();
        try
        {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("attempts", 0);
            values.put("url", url);
            values.put("data", body);
            db.insert("pending_posts", null, values);
        }
        finally
        {
            done();
        }
    }

    /**
     * Every stored post, oldest first; PostService decides which are due.
     */
    public List<PendingPost> getPendingPosts()
    {
        List<PendingPost> result = new ArrayList<>();
        SQLiteDatabase db = readable();
        try
        {
            Cursor cursor = db.rawQuery("SELECT * FROM pending_posts ORDER BY timestamp, _id", null);
            try
            {
                PendingRequestCursor posts = new PendingRequestCursor(cursor);
                while (cursor.moveToNext())
                {
                    result.add(posts.toRequest());
                }
            }
            finally
            {
                cursor.close();
            }
        }
        finally
        {
            done();
        }
        return result;
    }

    public void deletePendingPost(long id)
    {
        deleteRow("pending_posts", id);
    }

    public void setPendingPostAttempts(long id, int attempts)
    {
        setAttempts("pending_posts", id, attempts);
    }

    private void deleteRow(String table, long id)
    {
        SQLiteDatabase db = writable();
        try
        {
            db.delete(table, "_id = ?", args(id));
        }
        finally
        {
            done();
        }
    }

    private void setAttempts(String table, long id, int attempts)
    {
        SQLiteDatabase db = writable();
        try
        {
            ContentValues values = new ContentValues();
            values.put("attempts", attempts);
            db.update(table, values, "_id = ?", args(id));
        }
        finally
        {
            done();
        }
    }

    // ---------------------------------------------------------------------------------------
    // search

    /**
     * Saves a page of search results for the phrase.
     *
     * @return the phrase's id
     */
    public long saveSearchResults(String phrase, int startIndex, List<Podcast> results)
    {
        String encoded = UrlUtils.urlEncode(phrase);
        SQLiteDatabase db = writable();
        try
        {
            db.beginTransaction();
            try
            {
                long phraseId = 0;
                Cursor cursor = db.rawQuery("SELECT _id, count FROM phrases WHERE phrase = ?", args(encoded));
                try
                {
                    if (cursor.moveToFirst())
                    {
                        phraseId = new PhraseCursor(cursor).toPhrase(phrase).getId();
                    }
                }
                finally
                {
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                values.put("phrase", encoded);
                values.put("count", startIndex + results.size());
                values.put("timestamp", System.currentTimeMillis());
                if (phraseId == 0)
                {
                    phraseId = db.insert("phrases", null, values);
                }
                else
                {
                    db.update("phrases", values, "_id = ?", args(phraseId));
                    db.delete("phrase_feeds", "phrase_id = ? AND position >= ?", args(phraseId, startIndex));
                }
                int position = startIndex;
                for (Podcast feed : results)
                {
                    writeFeed(db, feed);
                    ContentValues entry = new ContentValues();
                    entry.put("phrase_id", phraseId);
                    entry.put("feed_id", feed.getPodcastId());
                    entry.put("position", position++);
                    db.insertWithOnConflict("phrase_feeds", null, entry, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
                return phraseId;
            }
            finally
            {
                db.endTransaction();
            }
        }
        finally
        {
            done();
        }
    }

    public Phrase getPhraseById(long phraseId)
    {
        SQLiteDatabase db = readable();
        try
        {
            Cursor cursor = db.rawQuery("SELECT phrase, count FROM phrases WHERE _id = ?", args(phraseId));
            try
            {
                return cursor.moveToFirst() ? new PhraseCursor(cursor).toPhrase(phraseId) : null;
            }
            finally
            {
                cursor.close();
            }
        }
        finally
        {
            done();
        }
    }

    public Phrase getSearch(long phraseId)
    {
        return getPhraseById(phraseId);
    }

    public List<Podcast> getSearchPodcasts(long phraseId)
    {
        SQLiteDatabase db = readable();
        try
        {
            return readFeeds(db, "SELECT f.* FROM phrase_feeds pf JOIN feeds f ON f._id = pf.feed_id WHERE pf.phrase_id = ? ORDER BY pf.position",
                    args(phraseId));
        }
        finally
        {
            done();
        }
    }

    public List<Podcast> getEntries(long phraseId)
    {
        return getSearchPodcasts(phraseId);
    }

    // ---------------------------------------------------------------------------------------
    // carousels and account

    /**
     * Stores a carousel page (a JSONObject, or its text).
     *
     * @return the stored carousel as JSON text, or "" when the payload is not a JSON object
     */
    public String saveCarousel(long stationId, long carouselId, Object payload)
    {
        JSONObject data;
        try
        {
            data = (payload instanceof JSONObject) ? (JSONObject) payload : new JSONObject(String.valueOf(payload));
        }
        catch (Exception e)
        {
            StitcherLogger.e(TAG, e);
            return "";
        }
        SQLiteDatabase db = writable();
        try
        {
            ContentValues values = new ContentValues();
            values.put("station_id", stationId);
            values.put("carousel_id", carouselId);
            values.put("data", data.toString());
            values.put("loaded", 0);
            db.insertWithOnConflict("carousels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        finally
        {
            done();
        }
        JSONObject stored = getCarousel(stationId, carouselId);
        return (stored == null) ? "" : stored.toString();
    }

    public void markCarouselLoaded(long stationId, long carouselId)
    {
        SQLiteDatabase db = writable();
        try
        {
            ContentValues values = new ContentValues();
            values.put("loaded", System.currentTimeMillis());
            db.update("carousels", values, "station_id = ? AND carousel_id = ?", args(stationId, carouselId));
        }
        finally
        {
            done();
        }
    }

    /**
     * The stored carousel with its stationId and carouselId added, or null.
     */
    public JSONObject getCarousel(long stationId, long carouselId)
    {
        SQLiteDatabase db = readable();
        try
        {
            Cursor cursor = db.rawQuery("SELECT * FROM carousels WHERE station_id = ? AND carousel_id = ?", args(stationId, carouselId));
            try
            {
                return cursor.moveToFirst() ? new CarouselCursor(cursor).toJson() : null;
            }
            finally
            {
                cursor.close();
            }
        }
        finally
        {
            done();
        }
    }

    /**
     * The id of the carousel last stored for the station, or 0.
     */
    public long getCarouselId(long stationId)
    {
        SQLiteDatabase db = readable();
        try
        {
            return queryLong(db, "SELECT carousel_id FROM carousels WHERE station_id = ? ORDER BY loaded DESC, rowid DESC LIMIT 1", args(stationId), 0);
        }
        finally
        {
            done();
        }
    }

    /**
     * When the carousel was last marked loaded, in ms; 0 when never.
     */
    public long getCarouselLoadedTime(long carouselId)
    {
        SQLiteDatabase db = readable();
        try
        {
            return queryLong(db, "SELECT MAX(loaded) FROM carousels WHERE carousel_id = ?", args(carouselId), 0);
        }
        finally
        {
            done();
        }
    }

    /**
     * The account id is the id of the account carousel (station 23).
     */
    public long getDefaultAccountId(long stationId)
    {
        return getCarouselId(stationId);
    }

    /**
     * The billing address of an account; its "cid" parameter carries the account id.
     */
    public Uri buildAuthUri(long accountId)
    {
        return new Uri.Builder().scheme("app").authority("premium").appendQueryParameter("cid", String.valueOf(accountId)).build();
    }

    public Uri getAuthMethod()
    {
        return buildAuthUri(getDefaultAccountId(ACCOUNT_CAROUSEL));
    }

    /**
     * The sharing switch.
     */
    public boolean isEnabled()
    {
        return getPrefs().getBoolean("sharing_enabled", false);
    }

    public void setEnabled(boolean enabled)
    {
        getPrefs().edit().putBoolean("sharing_enabled", enabled).apply();
    }
}
