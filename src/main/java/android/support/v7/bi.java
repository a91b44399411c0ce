package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.Podcast;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed request: one podcast with episodes. Operations: GetEpisodeFeed (the feed of an episode),
 * GetFeedEpisodes (a page of a feed's episodes, or those newer than an episode), GetSharedFeed
 * (the feed a share key points at), GetFeed (a feed with its newest episodes) and
 * AuthenticateFeed (signs the user in to a locked premium feed and answers the feed).
 */
public class bi extends bd {

    public static class a extends bd.a {
        /**
         * The feed with the episodes of the answer, or null. Its known episode count is the number
         * of those episodes the app had asked past (the paging offset).
         */
        public Podcast a;

        public a(bi owner) {
            super(owner);
        }
    }

    private final List<Podcast> podcasts = new ArrayList<Podcast>();

    public bi() {
    }

    /** The feed of one episode; sourceName tells where the episode was found. */
    public bi.a a(long episodeId, String sourceName) {
        Uri.Builder request = c("https://api.example/Service/GetEpisodeFeed.php");
        request.appendQueryParameter("eid", String.valueOf(episodeId));
        request.appendQueryParameter("source", (sourceName != null) ? sourceName : "");
        return send(request, null);
    }

    /**
     * Episodes of a feed: with sinceId 0 the first offset + limit episodes (known = offset),
     * otherwise the episodes newer than sinceId.
     */
    public bi.a a(long feedId, int offset, int limit, long sinceId) {
        Uri.Builder request = c("https://api.example/Service/GetFeedEpisodes.php");
        request.appendQueryParameter("fid", String.valueOf(feedId));
        request.appendQueryParameter("offset", String.valueOf(offset));
        request.appendQueryParameter("limit", String.valueOf(limit));
        request.appendQueryParameter("since", String.valueOf(sinceId));
        return send(request, null);
    }

    /** The feed a share key points at; sourceType is the referrer id that came with the key. */
    public bi.a a(String sourceId, String sourceType) {
        Uri.Builder request = c("https://api.example/Service/GetSharedFeed.php");
        request.appendQueryParameter("key", (sourceId != null) ? sourceId : "");
        request.appendQueryParameter("refid", (sourceType != null) ? sourceType : "");
        return send(request, null);
    }

    /** A feed with its newest episodes. */
    public bi.a a(long feedId) {
        Uri.Builder request = c("https://api.example/Service/GetFeed.php");
        request.appendQueryParameter("fid", String.valueOf(feedId));
        return send(request, null);
    }

    /**
     * Signs the user in to a locked feed with the feed's own account (name) and the encoded
     * password (value); answers the feed, unlocked on success.
     */
    public bi.a b(long feedId, String name, String value) {
        Uri.Builder request = c("https://api.example/Service/AuthenticateFeed.php");
        request.appendQueryParameter("fid", String.valueOf(feedId));
        String body = "user=" + Uri.encode((name != null) ? name : "") + "&epx=" + Uri.encode((value != null) ? value : "");
        return send(request, body);
    }

    private bi.a send(Uri.Builder request, String body) {
        podcasts.clear();
        bi.a result = new bi.a(this);
        a(result);
        a(request, body);
        result.a = podcasts.isEmpty() ? null : podcasts.get(0);
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        super.startElement(uri, localName, qName, atts);
        addPodcastOrEpisode(podcasts, name(localName, qName), atts);
    }
}
