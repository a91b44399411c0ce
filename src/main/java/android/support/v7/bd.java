package android.support.v7;

import android.net.Uri;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.Station;
import com.pelvarel.utils.StitcherLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the backend requests. Each request class builds its address with {@link #c(String)}
 * (which points it at AppConfig.backendUrl),
 * sends it with {@link #a(Uri.Builder, String)} and, being a SAX handler itself, reads the XML
 * answer into its result, a subclass of {@link bd.a}.
 *
 * The answer of every operation has one root element:
 * {@code <result status="0" message="">...</result>}. status 0 is success; the other codes are the
 * constants below. Requests and the backend use them alike; the client adds the ones that come
 * from the connection itself (no network, timeout, maintenance, unreadable answer). Content
 * elements inside the root: podcast (with episode children), episode, station and playlist (with
 * podcast children), group (with station children), tag, user, card (with item children),
 * carousel (JSON text), subscription, preload, roadblock, invite, promo.
 */
public class bd extends DefaultHandler {

    private static final String TAG = bd.class.getSimpleName();

    /** Success. */
    public static final int OK = 0;
    /** The backend could not be reached (no connection, refused, unknown host). */
    public static final int NO_NETWORK = 1;
    /** The backend answered HTTP 503: down for maintenance. */
    public static final int MAINTENANCE = 2;
    /** Unexpected HTTP status, unreadable answer, or a failure the app could not handle. */
    public static final int GENERIC_ERROR = 3;
    /** The backend refuses this version of the app (HTTP 426). */
    public static final int VERSION_ERROR = 4;
    /** The backend did not answer in time. */
    public static final int TIMEOUT = 5;
    /** The operation needs a signed-in user and the request names none the backend knows. */
    public static final int LOGIN_REQUIRED = 6;
    /** Log-in with an unknown email or a wrong password. */
    public static final int NO_USER_ERROR = 7;
    /** Password reset for an email no account uses. */
    public static final int NO_USER_FOR_PW_RESET_ERROR = 8;
    /** Registration or email change to an email another account uses. */
    public static final int USER_ALREADY_EXISTS_ERROR = 9;
    /** The requested feed, episode, station, alert, code or flow does not exist. */
    public static final int NOT_FOUND = 10;
    /** A parameter is missing or malformed. */
    public static final int BAD_REQUEST = 11;

    /**
     * Result of a request: status code and message. Static, so request classes and PostService's
     * handler subclass it with their own fields; the owner is the handler that fills it.
     */
    public static class a {
        protected int c = OK;
        protected String d = "";
        protected final bd e;

        public a(bd owner) {
            this.e = owner;
        }

        /** The status code, {@link bd#OK} on success. */
        public int a() {
            return c;
        }

        /** The message the backend (or the client) gave with the status. */
        public String b() {
            return d;
        }

        /** Turns this result into a failure with the given code and message, and returns it. */
        public a a(int code, String message) {
            this.c = code;
            this.d = (message != null) ? message : "";
            return this;
        }
    }

    private a result;

    public bd() {
    }

    /**
     * Starts a request address: the given address, pointed at the configured backend, with the
     * signed-in user's id as {@code uid}. Callers append their own parameters.
     */
    public static Uri.Builder c(String url) {
        Uri.Builder builder = Uri.parse(AppConfig.backendUrl(url)).buildUpon();
        builder.appendQueryParameter("uid", String.valueOf(cu.a().q()));
        return builder;
    }

    /** Sets the result this handler fills. */
    public void a(a result) {
        this.result = result;
    }

    /** The result this handler fills. */
    public a c() {
        return result;
    }

    /** The int value of an attribute, or defaultValue when it is missing or not a number. */
    public int a(Attributes atts, String name, int defaultValue) {
        String value = atts.getValue(name);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /** The long value of an attribute, or defaultValue when it is missing or not a number. */
    public long a(Attributes atts, String name, long defaultValue) {
        String value = atts.getValue(name);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /** The text of an attribute, or defaultValue when it is missing. */
    public String a(Attributes atts, String name, String defaultValue) {
        String value = atts.getValue(name);
        return (value != null) ? value : defaultValue;
    }

    /** The flag value of an attribute ("1" or "true"), or defaultValue when it is missing. */
    public boolean a(Attributes atts, String name, boolean defaultValue) {
        String value = atts.getValue(name);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** The element name whether or not the parser reports namespaces. */
    protected static String name(String localName, String qName) {
        return (localName != null && localName.length() > 0) ? localName : qName;
    }

    /** Reads status and message from the root element. */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        if ("result".equals(name(localName, qName)) && result != null) {
            result.a(a(atts, "status", GENERIC_ERROR), a(atts, "message", ""));
        }
    }

    /**
     * Sends the request (GET, or POST when formBody is not null), reads the answer into this
     * handler's result and returns it. Connection failures and unreadable answers become the
     * matching status codes; nothing is thrown.
     */
    protected a a(Uri.Builder request, String formBody) {
        String url = request.build().toString();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(cr.a().C());
            conn.setReadTimeout(cr.a().D());
            conn.setRequestProperty("User-Agent", "PodcastClient/Android");
            if (formBody != null) {
                byte[] body = formBody.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
                return result.a(MAINTENANCE, "The service is down for maintenance.");
            }
            if (code == 426) {
                return result.a(VERSION_ERROR, "This version of the app is no longer supported.");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return result.a(GENERIC_ERROR, "Unexpected answer " + code + ".");
            }
            byte[] answer = readAll(conn.getInputStream());
            // Until the root element is read the result counts as unreadable.
            result.a(GENERIC_ERROR, "Unreadable answer.");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new ByteArrayInputStream(answer), this);
        } catch (SocketTimeoutException ex) {
            result.a(TIMEOUT, "The service did not answer in time.");
        } catch (java.io.IOException ex) {
            if (AppConfig.LOG_NETWORK) {
                StitcherLogger.e(TAG, ex);
            }
            result.a(NO_NETWORK, "The service could not be reached.");
        } catch (Exception ex) {
            StitcherLogger.e(TAG, ex);
            result.a(GENERIC_ERROR, "Unreadable answer.");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** A comma-separated list of ids, as the operations take them. */
    protected static String join(long[] ids) {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (long id : ids) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }

    /** A podcast from a podcast element. */
    protected Podcast podcast(Attributes atts) {
        Podcast podcast = new Podcast(a(atts, "id", 0L), a(atts, "name", ""));
        podcast.setTitle(a(atts, "name", ""));
        podcast.setAuthor(a(atts, "author", ""));
        podcast.setDescription(a(atts, "description", ""));
        podcast.setCategory(a(atts, "category", ""));
        podcast.setGroupId(a(atts, "genre", 0L));
        podcast.setWebsite(a(atts, "website", ""));
        podcast.setFeedUrl(a(atts, "url", ""));
        podcast.setArtworkUrl(a(atts, "image", ""));
        podcast.setThumbnailUrl(a(atts, "image", ""));
        podcast.setLatestUpdate(a(atts, "updated", 0L));
        podcast.setPinned(a(atts, "locked", false));
        podcast.setKnownEpisodeCount(a(atts, "known", 0));
        podcast.setFresh(a(atts, "skippable", false));
        return podcast;
    }

    /** An episode from an episode element; its feed is set by the caller when known. */
    protected Episode episode(Attributes atts) {
        Episode episode = new Episode(a(atts, "id", 0L), a(atts, "title", ""), a(atts, "description", ""), a(atts, "url", ""), "");
        // Episode keeps its duration (s) in statusCode and its bookmark
        // (s) in downloadState, as EpisodeCursor fills them
        episode.setFeedId(a(atts, "feedId", 0L));
        episode.setPubDate(a(atts, "published", episode.getPubDate()));
        episode.setStatusCode(a(atts, "duration", 0));
        episode.setHeardStatus(a(atts, "heard", 0));
        // without a bookmark the episode keeps its "no position" default
        long offset = a(atts, "offset", 0L);
        if (offset > 0) {
            episode.setPlayPosition(offset);
            episode.setDownloadState((int) (offset / 1000L));
        }
        episode.setPremium(a(atts, "premium", false));
        String source = a(atts, "source", null);
        if (source != null) {
            try {
                episode.setSource(Episode.Source.valueOf(source));
            } catch (IllegalArgumentException ex) {
                // an unknown source leaves the episode without one
            }
        }
        episode.setSourceTitle(a(atts, "sourceTitle", ""));
        // where the listener signs in to the episode's feed while it is locked to them
        episode.setSubscriptionUrl(a(atts, "subscriptionUrl", null));
        return episode;
    }

    /**
     * Adds a podcast element to the last station of the list, or an episode element to that
     * station's last podcast: the nesting of station, playlist and group answers.
     */
    protected void nest(List<? extends Station> stations, String element, Attributes atts) {
        if (!stations.isEmpty()) {
            addPodcastOrEpisode(stations.get(stations.size() - 1).getChildren(), element, atts);
        }
    }

    /**
     * Adds a podcast element to the list, or an episode element to the list's last podcast.
     * Returns the episode read, or null.
     */
    protected Episode addPodcastOrEpisode(List<Podcast> podcasts, String element, Attributes atts) {
        if ("podcast".equals(element)) {
            podcasts.add(podcast(atts));
        } else if ("episode".equals(element) && !podcasts.isEmpty()) {
            Podcast feed = podcasts.get(podcasts.size() - 1);
            Episode episode = episode(atts);
            episode.setFeedId(feed.getPodcastId());
            feed.addEpisode(episode);
            return episode;
        }
        return null;
    }

    /** Fills a station (or playlist) from a station or playlist element. */
    protected <S extends Station> S station(S station, Attributes atts) {
        station.setId(a(atts, "id", station.getId()));
        station.setSecondaryId(a(atts, "lid", 0L));
        station.setName(a(atts, "name", ""));
        station.setDescription(a(atts, "description", ""));
        station.setImageUrl(a(atts, "image", ""));
        station.setFavorite(a(atts, "favorite", false));
        return station;
    }
}
