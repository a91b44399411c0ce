/*
 * Exercises the PlaylistStore singleton over Robolectric's SQLite by writing objects through its
 * save methods and reading them back through its getters. The tests cover stations with their
 * feeds and episodes, download columns that must survive a server overwrite, heard status, the
 * pending-post and preload queues, per-list sort orders, favorite playlists, the play queue,
 * carousel JSON, paged search results, offline download planning, and banning. Some updates
 * complete on DatabaseHelper's own thread, so those checks go through waitFor, which retries an
 * assertion until it holds or time runs out.
 */
package com.pelvarel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.EpisodeDownload;
import com.pelvarel.api.classes.PendingPost;
import com.pelvarel.api.classes.Phrase;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * PlaylistStore as the app uses it, over Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest
{
    private PlaylistStore store;

    @Before
    public void setUp() throws Exception
    {
        store = PlaylistStore.getInstance();
    }

    private static Episode episode(long id, String pubDate, int heard)
    {
        Episode episode = new Episode(id, "Episode " + id, "About " + id, "http://media.test/" + id + ".mp3", "thumb" + id);
        episode.setPubDate(pubDate);
        episode.setHeardStatus(heard);
        return episode;
    }

    /**
     * Arrays.asList keeps the episodes in the order given, so any reordering seen on read comes
     * from the store.
     */
    private static Podcast feed(long id, String name, Episode... episodes)
    {
        Podcast feed = new Podcast(id, name);
        feed.setEpisodes(Arrays.asList(episodes));
        return feed;
    }

    /**
     * Runs check up to 101 times with 20 ms sleeps between tries, about 2 s, and rethrows the last
     * AssertionError. Any other exception escapes on the first try.
     */
    private static void waitFor(Runnable check) throws InterruptedException
    {
        // tasks run on DatabaseHelper's own thread
        for (int i = 0; ; i++)
        {
            try
            {
                check.run();
                return;
            }
            catch (AssertionError e)
            {
                if (i == 100) throw e;
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void stationFeedsAndEpisodesReadBackThroughTheCursors()
    {
        // Saved under the pair 42, 7, the key that getStation and getStationFeeds read it back
        // with.
        Station station = new Station(42, 7, "Morning");
        station.setDescription("news");
        // Synonyms go in as one comma-separated string and come back from getAliases split and
        // trimmed: "am", "breakfast".
        station.setSynonyms("am, breakfast");
        station.setSponsored(true);
        Episode older = episode(501, "2020-01-01 08:00:00", 0);
        Episode newer = episode(502, "2020-02-01 08:00:00", 1);
        newer.setX("http://source.test/502");
        // Download state 95 reads back unchanged, stop time 600 comes back as getEndTime, and the
        // status code 1800 comes back as getDuration.
        newer.setDownloadState(95);
        newer.setStopTime(600);
        newer.setPremium(true);
        newer.setSubscriptionUrl("x://subscriptionLogin?fid=100");
        newer.setStatusCode(1800);
        Podcast show = feed(100, "Show", older, newer);
        show.setAuthor("Ann");
        show.setGroupName("http://live.test/100");
        // Rank 128 is the value the feed's episodes later report as bitrate.
        show.setRank(128);
        // Expanded on save reads back as isFavorite on the station's feed.
        show.setExpanded(true);
        station.setPodcasts(Collections.singletonList(show));
        store.saveStation(station);

        Station read = store.getStation(42, 7);
        assertEquals("Morning", read.getTitle());
        assertEquals("news", read.getDescription());
        assertEquals(Arrays.asList("am", "breakfast"), read.getAliases());
        assertTrue(read.isSponsored());

        List<Podcast> feeds = store.getStationFeeds(42, 7, true);
        assertEquals(1, feeds.size());
        Podcast readShow = feeds.get(0);
        assertEquals("Ann", readShow.getAuthor());
        assertTrue(readShow.isFavorite());
        // Episodes come back newest pubDate first, 502 (February) before 501 (January), although
        // they were saved oldest first.
        assertEquals(Arrays.asList(502L, 501L), Arrays.asList(readShow.getEpisodes().get(0).getId(), readShow.getEpisodes().get(1).getId()));

        Episode readNewer = store.getEpisode(502);
        // getEpisode fills in the episode's feed, so its id and name are available without a
        // separate lookup.
        assertEquals(100, readNewer.getFeed().getPodcastId());
        assertEquals(100, readNewer.getFeedId());
        assertEquals("Show", readNewer.getFeedName());
        assertEquals("http://source.test/502", readNewer.getSourceUrl());
        assertEquals(95, readNewer.getDownloadState());
        assertEquals(600, readNewer.getEndTime());
        assertEquals(1800, readNewer.getDuration());
        assertEquals(1, readNewer.getHeardStatus());
        assertTrue(readNewer.isPremium());
        // Premium plus a subscription URL reads back as subscription-locked.
        assertTrue(readNewer.isSubscriptionLocked());
        // the feed's live URL makes its episodes live, with the feed's bitrate
        assertTrue(readNewer.isLive());
        assertEquals(128, readNewer.getBitrate());
        // getFeedEntry gives 502, the feed's newest episode; getFeedForEpisode maps episode 501
        // back to feed 100.
        assertEquals(502, store.getFeedEntry(100));
        assertEquals(100, store.getFeedForEpisode(501).getPodcastId());
        // a station that was never saved: system ids get a bare one, others none
        assertNotNull(store.getStation(13, 0));
        // Id 1 comes back as a Playlist, 13 as a plain station, and 77 as null.
        assertTrue(store.getStation(1, 5) instanceof Playlist);
        assertNull(store.getStation(77, 0));
    }

    @Test
    public void serverDataKeepsTheDownloadColumnsOfAStoredEpisode()
    {
        store.saveFeed(feed(100, "Show", episode(501, "2020-01-01 08:00:00", 0)));
        Episode stored = store.getEpisode(501);
        // markDownloaded sets download status 1 and the local file name UrlUtils.episodeAudioName
        // gives; both must survive the server save below.
        store.markDownloaded(stored, null);
        store.updateEpisodeFile(501, "TEMP.cache");

        Episode fromServer = episode(501, "2020-01-01 08:00:00", 2);
        fromServer.setTitle("Renamed");
        // The same episode id arrives from the server with a new title and heard status 2. Those
        // columns are overwritten, while the download columns keep their values.
        store.saveFeed(feed(100, "Show", fromServer));

        Episode read = store.getEpisode(501);
        assertEquals("Renamed", read.getTitle());
        assertEquals(2, read.getHeardStatus());
        assertEquals(UrlUtils.episodeAudioName(read), read.getLocalFile());
        assertEquals("TEMP.cache", read.getCoverUrl());
        assertEquals(1, read.getDownloadStatus());
        // Still one stored episode: the save updated the existing row instead of adding a second
        // one.
        assertEquals(1, store.getStoredEpisodes().size());
    }

    @Test
    public void markingAnEpisodeStoresItAndTheFeedFollows() throws Exception
    {
        // Heard status 1 with download state 95 stands for an episode that has been started and
        // has a bookmark.
        Episode started = episode(1, "2020-01-01 00:00:00", 1);
        started.setDownloadState(95);
        store.saveFeed(feed(100, "Show", started));

        // The episode row changes at once, but the feed's value read by getSourceType follows on
        // the database thread, so it goes through waitFor: 2 here, 0 after the unheard mark.
        Episode.updateHeardStatus(0, 0, store.getEpisode(1), 2);
        assertEquals(2, store.getEpisode(1).getHeardStatus());
        // Marking the episode heard keeps its bookmark at 95.
        assertEquals(95, store.getEpisode(1).getDownloadState());
        waitFor(new Runnable() { public void run() { assertEquals(2, store.getPodcastById(100).getSourceType()); } });

        // unheard again: the bookmark goes back to the start
        Episode.updateHeardStatus(0, 0, store.getEpisode(1), 0);
        assertEquals(0, store.getEpisode(1).getHeardStatus());
        assertEquals(0, store.getEpisode(1).getDownloadState());
        waitFor(new Runnable() { public void run() { assertEquals(0, store.getPodcastById(100).getSourceType()); } });
    }

    @Test
    public void pendingPostQueue()
    {
        // A null body is stored and read back as null.
        store.addPendingPost("http://api.test/a", null);
        store.addPendingPost("http://api.test/b", "receipt=1");

        List<PendingPost> posts = store.getPendingPosts();
        assertEquals(2, posts.size());
        PendingPost first = posts.get(0);
        assertEquals("http://api.test/a", first.getUrl());
        assertNull(first.getBody());
        assertEquals("receipt=1", posts.get(1).getBody());
        // The store sets the creation time itself.
        assertTrue(first.getCreatedTime() > 0);

        // setPendingPostAttempts stores the count it is given, here 0 + 1, on the row with that
        // id.
        store.setPendingPostAttempts(first.getId(), first.getAttempts() + 1);
        store.deletePendingPost(posts.get(1).getId());
        posts = store.getPendingPosts();
        // Posts come back in insertion order, and deleting the second by id leaves the first with
        // its one attempt.
        assertEquals(1, posts.size());
        assertEquals(1, posts.get(0).getAttempts());
    }

    @Test
    public void preloadQueue()
    {
        // Queued directly with preload size 64 and no ping.
        store.addPreloadItem("http://media.test/1.mp3", 64, 1, false);
        // the queued episode and the offline one are not queued again
        store.updatePreloads(Arrays.asList(
                new EpisodeDownload(0, 0, 0, "http://media.test/1.mp3", null, 1, 8, true),
                new EpisodeDownload(0, 0, 0, "http://media.test/2.mp3", null, 2, 8, true),
                episode(3, "2020-01-01 00:00:00", 0)), new long[] { 2 });

        List<EpisodeDownload> items = store.getPreloadItems();
        // Two rows: the item queued directly comes first, then episode 3, whose URL is taken from
        // the Episode's media URL.
        assertEquals(2, items.size());
        assertEquals(64, items.get(0).getPreloadSize());
        assertFalse(items.get(0).shouldPing());
        assertEquals(3, items.get(1).getEpisodeId());
        assertEquals("http://media.test/3.mp3", items.get(1).getUrl());

        // setPreloadAttempts and removePreloadItem address rows by the ids getPreloadItems
        // returned.
        store.setPreloadAttempts(items.get(1).getId(), 4);
        store.removePreloadItem(items.get(0).getId());
        items = store.getPreloadItems();
        assertEquals(1, items.size());
        assertEquals(4, items.get(0).getAttempts());
    }

    @Test
    public void sortOrderIsKeptPerListAndOrdersTheList()
    {
        Episode a = episode(1, "2020-01-01 00:00:00", 0);
        a.setSortKey("A2020");
        Episode b = episode(2, "2021-01-01 00:00:00", 0);
        b.setSortKey("A2021");
        // Saved to list 13 with key A2020 for episode 1 and A2021 for episode 2.
        store.saveStationEpisodes(13, 0, Arrays.asList(a, b), true, false);

        // A list with no saved order reads DEFAULT. Setting list 13's order leaves list 9 at
        // DEFAULT.
        assertEquals(SortOptions.SortOrder.DEFAULT, store.getSortOrder(13, 0));
        store.setSortOrder(13, 0, SortOptions.SortOrder.PUBLISHED_DATE_DESC);
        assertEquals(SortOptions.SortOrder.PUBLISHED_DATE_DESC, store.getSortOrder(13, 0));
        assertEquals(SortOptions.SortOrder.DEFAULT, store.getSortOrder(9, 0));

        // With true, episode 2 (2021) comes first, as PUBLISHED_DATE_DESC orders; with false,
        // episode 1 comes first.
        assertEquals(2, store.getStationEpisodes(13, 0, true).get(0).getId());
        assertEquals(1, store.getStationEpisodes(13, 0, false).get(0).getId());
        // the listen-later screen's view of the same list
        EpisodeStore.getInstance().setSortOrder(13, 0, SortUtils.Sort.DEFAULT);
        // After EpisodeStore sets DEFAULT for list 13, its getEpisodes(true) starts with episode
        // 1.
        assertEquals(1, EpisodeStore.getInstance().getEpisodes(true).iterator().next().getId());
    }

    @Test
    public void clearingAStationEmptiesOnlyThatList()
    {
        store.saveStationEpisodes(9, 0, Arrays.asList(episode(1, "2020-01-01 00:00:00", 0)), true, false);
        store.saveStationEpisodes(13, 0, Arrays.asList(episode(2, "2020-01-01 00:00:00", 0)), true, false);
        store.setSortOrder(9, 0, SortOptions.SortOrder.FEED_NAME_ASC);

        // Clears list 9's entries only. Episode 1 itself stays, the list keeps its FEED_NAME_ASC
        // order, and isStale turns true for it.
        store.clearStation(9, 0);

        assertTrue(store.getStationEpisodes(9, 0, true).isEmpty());
        assertEquals(1, store.getStationEpisodes(13, 0, true).size());
        assertNotNull(store.getEpisode(1));
        assertEquals(SortOptions.SortOrder.FEED_NAME_ASC, store.getSortOrder(9, 0));
        assertTrue(store.isStale(9, 0));
    }

    @Test
    public void favoriteListsAndTheFeedsInThem()
    {
        // getSystemListId(3) later returns 30, this playlist's second argument.
        Playlist primary = new Playlist(3, 30, "Primary");
        Playlist second = new Playlist(1, 10, "Second");
        store.saveFavoriteStations(Arrays.asList(primary, second));
        Podcast show = feed(100, "Show");

        // The feed joins list 10 only. getPlaylistsForPodcast still returns every favorite list,
        // selected where the list holds the feed.
        store.setFeedPlaylists(show, Collections.singletonList(10L));

        assertEquals(30, store.getSystemListId(3));
        List<Playlist> lists = store.getPlaylistsForPodcast(100);
        // The lists come back as 30, then 10.
        assertEquals(Arrays.asList(30L, 10L), Arrays.asList(lists.get(0).getListId(), lists.get(1).getListId()));
        assertFalse(lists.get(0).isSelected());
        assertTrue(lists.get(1).isSelected());
        assertEquals(2, store.getFavoritesCount());

        assertTrue(store.renamePlaylist(10, "Evening"));
        // Renaming to a name another list already has, "Primary", is refused with false; a free
        // name succeeds.
        assertFalse(store.renamePlaylist(10, "Primary"));
        store.deletePlaylist(10);
        // After list 10 is deleted, one list remains.
        assertEquals(1, store.getPlaylists().size());
    }

    @Test
    public void playQueueFollowsTheFeedAndTheLastPlayedEpisode()
    {
        // Three episodes saved oldest first. The play queue reads them newest first, so index 0 is
        // episode 3 and episode 2 sits at index 1.
        store.saveFeed(feed(100, "Show", episode(1, "2020-01-01 00:00:00", 0),
                episode(2, "2020-02-01 00:00:00", 0), episode(3, "2020-03-01 00:00:00", 0)));

        assertEquals(1, store.findFeedIndex(100, 2));
        assertEquals(100, store.getFeedId());
        assertEquals(3, store.getEpisodeAt(0).getId());
        // Index 3 is past the end and gives null rather than an exception.
        assertNull(store.getEpisodeAt(3));
        // Out of range, 7 is mapped to index 0.
        assertEquals(0, store.getValidIndex(7));

        // With the newest episode marked last played, the two older ones are upcoming.
        store.setLastPlayedEpisode(store.getEpisodeAt(0));
        assertEquals(2, store.getUpcomingEpisodes().size());
        // Removing the episode at index 1, episode 2, takes it out of the queue: indexOfEpisode
        // gives -1 and two episodes remain.
        store.removeEpisode(store.getEpisodeAt(1));
        assertEquals(-1, store.indexOfEpisode(2));
        assertEquals(2, store.getAllEpisodes().size());
    }

    @Test
    public void carouselIsStoredAsJson() throws Exception
    {
        // The returned text is the stored JSON, with carouselId 5 and stationId 24 added next to
        // the original class_page array.
        String saved = store.saveCarousel(24, 5, "{\"class_page\":[{\"class\":\"class_feed\",\"id\":\"1\"}]}");

        JSONObject json = new JSONObject(saved);
        assertEquals(5, json.getLong("carouselId"));
        assertEquals(24, json.getLong("stationId"));
        assertEquals(1, store.getCarousel(24, 5).getJSONArray("class_page").length());
        // getCarouselId gives the carousel saved for station 24.
        assertEquals(5, store.getCarouselId(24));
        // Input that does not parse as JSON is refused, as this assertion shows.
        assertEquals("", store.saveCarousel(24, 6, "not json"));
    }

    @Test
    public void searchResultsArePagedUnderOnePhrase()
    {
        // Page one (start 0) creates the phrase. Page two (start 2) under the same text returns
        // the same id and brings the phrase's count to 3, with the page-two feed at index 2.
        long id = store.saveSearchResults("rock & roll", 0, Arrays.asList(feed(1, "One"), feed(2, "Two")));
        assertEquals(id, store.saveSearchResults("rock & roll", 2, Arrays.asList(feed(3, "Three"))));

        Phrase phrase = store.getPhraseById(id);
        assertEquals("rock & roll", phrase.getPhrase());
        assertEquals(3, phrase.getCount());
        List<Podcast> results = store.getSearchPodcasts(id);
        assertEquals("Three", results.get(2).getName());
    }

    @Test
    public void offlineListsDecideDownloadsAndDrops()
    {
        Podcast show = feed(100, "Show");
        Episode one = episode(1, "2020-01-01 00:00:00", 0);
        one.setFeed(show);
        Episode two = episode(2, "2020-01-01 00:00:00", 0);
        two.setFeed(show);
        // no feed stored for this one: the download service could not report it
        Episode orphan = episode(4, "2020-01-01 00:00:00", 0);
        store.saveStationEpisodes(13, 0, Arrays.asList(one, two, orphan), true, false);
        store.saveFeed(feed(200, "Other", episode(3, "2020-01-01 00:00:00", 0)));
        // With offline on for list 13, its episodes that have a stored feed become wanted
        // downloads.
        store.setOfflineEnabled(13, 0, true);
        store.markDownloaded(store.getEpisode(2), null);
        store.markDownloaded(store.getEpisode(3), null);

        List<Episode> onDevice = new ArrayList<>();
        ArrayList<Episode> queue = new ArrayList<>();
        TreeSet<String> cached = new TreeSet<>();
        TreeSet<String> dropped = new TreeSet<>();
        // collectDownloads fills the collections passed in. Episode 1, wanted but not downloaded,
        // goes to queue. Episode 2, wanted and downloaded, goes to onDevice with its file name in
        // cached. Episode 3, downloaded in a feed no offline list holds, goes to dropped and loses
        // its local file. The orphan is not among the two wanted.
        List<Episode> wanted = store.collectDownloads(onDevice, queue, cached, dropped, new ArrayList());

        assertEquals(2, wanted.size());
        assertEquals(1, queue.get(0).getId());
        assertEquals(2, onDevice.get(0).getId());
        assertTrue(cached.contains(UrlUtils.episodeAudioName(onDevice.get(0))));
        assertTrue(dropped.contains(UrlUtils.episodeAudioName(new Episode(3))));
        assertFalse(store.getEpisode(3).hasLocalFile());
    }

    @Test
    public void banningIsReportedOnceAndQueuedTasksRun() throws Exception
    {
        Podcast show = feed(100, "Show", episode(1, "2020-01-01 00:00:00", 0));
        store.saveFeed(show);
        store.saveStationEpisodes(9, 0, Arrays.asList(store.getEpisode(1)), true, false);

        // banFeed reports true only the first time; banning the same feed again returns false.
        assertTrue(store.banFeed(show));
        assertFalse(store.banFeed(show));
        // List 7 now holds the one banned feed.
        assertEquals(1, store.getStationFeeds(7, 0, false).size());
        // the banned feed's episodes leave the front page on the database thread
        waitFor(new Runnable() { public void run() { assertTrue(store.getStationEpisodes(9, 0, false).isEmpty()); } });

        // Unbanning follows the same rule: true when a feed was unbanned, false when none was left
        // to unban.
        assertTrue(store.unbanFeedIds(Collections.singletonList(100L)));
        assertFalse(store.unbanFeedIds(Collections.singletonList(100L)));

        store.saveFeed(feed(200, "Other", episode(2, "2020-01-01 00:00:00", 0)));
        final Episode failing = store.getEpisode(2);
        // markDownloadFailed records the retry on the database thread, so the count of 1 is
        // awaited.
        store.markDownloadFailed(failing);
        waitFor(new Runnable() { public void run() { assertEquals(1, store.getEpisode(2).getRetries()); } });
    }
}
