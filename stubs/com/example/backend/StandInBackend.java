/*
 * Stand-in for the app's backend service, which can't be had. A small HTTP server on this machine
 * that answers the operations the app sends (https://api.example/Service/<Name>.php, pointed here
 * through AppConfig.BACKEND_URL): the request classes android.support.v7.bb..cb and
 * FavoritesQuery, and PostService's posts. It keeps users (register, log in, legacy migration,
 * password reset, email/password change, delete), favorites lists, Listen Later, bookmarks, heard
 * status, ratings, bans, feed sign-ins, subscriptions (unpaid unless setSubscription says
 * otherwise), receipts and the other posts in memory, and serves the feeds, station groups, front
 * page, search, carousels and wizard cards of catalog.xml, with short generated WAV audio for the
 * episodes (their addresses point at this server). Every answer is computed from the request and
 * the server's state. Answers are XML: <result status="0" message="">...</result>; the status
 * codes are those of android.support.v7.bd. It also serves the web pages of the email settings
 * and of the account deletion.
 *
 * Start: new StandInBackend().start(port) (0 = a free port) returns the port; getBaseUrl() gives
 * "http://127.0.0.1:<port>" for AppConfig.BACKEND_URL. Alone: run main [port] (or
 * -Dstandin.port=N); it prints the base address and serves until stopped.
 */
package com.example.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInBackend {

    // Status codes, as android.support.v7.bd defines them.
    static final int OK = 0;
    static final int LOGIN_REQUIRED = 6;
    static final int NO_USER_ERROR = 7;
    static final int NO_USER_FOR_PW_RESET_ERROR = 8;
    static final int USER_ALREADY_EXISTS_ERROR = 9;
    static final int NOT_FOUND = 10;
    static final int BAD_REQUEST = 11;

    /** SortOptions.SubscriptionState.ACTIVE. */
    static final int ACTIVE = 3;
    static final int FEED_PAGE = 20;
    static final int FRONT_PAGE = 10;

    static class UserList {
        long lid;
        String name;
        final List<Long> feeds = new ArrayList<Long>();
    }

    static class User {
        int id;
        String email = "";
        String passwordHash = "";
        long legacyId;
        String device = "";
        long created = System.currentTimeMillis();
        int subscriptionState;
        String platform;
        String expiration;
        String source;
        String legacyExpiration;
        String legacySource;
        final Map<String, String> linked = new HashMap<String, String>();
        final List<Long> genres = new ArrayList<Long>();
        final Map<Long, UserList> lists = new LinkedHashMap<Long, UserList>();
        final List<Long> listenLater = new ArrayList<Long>();
        final Map<Long, Long> bookmarks = new LinkedHashMap<Long, Long>();
        final Map<Long, Integer> heard = new LinkedHashMap<Long, Integer>();
        final Map<Long, Long> positions = new HashMap<Long, Long>();
        final Map<Long, Integer> ratings = new HashMap<Long, Integer>();
        final Set<Long> bans = new LinkedHashSet<Long>();
        final Set<Long> feedSignIns = new LinkedHashSet<Long>();
        final Set<String> redeemed = new LinkedHashSet<String>();
        final Map<String, String> privacy = new HashMap<String, String>();
        final Map<Long, String> answers = new HashMap<Long, String>();
        final List<String> receipts = new ArrayList<String>();
        final List<String> actions = new ArrayList<String>();
        String resetToken;
        String deviceToken;
        String location;
        String fbid;
        int listens;
        int shares;
        int skips;
        int invited;
        int adTurn;
    }

    /**
     * Checks the password the app sends for a feed's own account: LoginRequest.build(), URL-safe
     * Base64 of "installation key:password".
     */
    static class FeedPassword {
        static boolean matches(String password, String epx) {
            try {
                String text = new String(java.util.Base64.getUrlDecoder().decode(epx.trim()), StandardCharsets.UTF_8);
                int colon = text.indexOf(':');
                return colon >= 0 && !password.isEmpty() && password.equals(text.substring(colon + 1));
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }
    }

    /** A failed operation: the status and message of the answer. */
    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: its operation, parameters (query and form body; the last value wins). */
    static class Request {
        final String operation;
        final Map<String, String> params = new HashMap<String, String>();
        User user;

        Request(String operation) {
            this.operation = operation;
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        String text(String name) {
            String value = params.get(name);
            return (value != null) ? value : "";
        }

        long number(String name) throws Failure {
            String value = text(name).trim();
            if (value.isEmpty()) {
                return 0L;
            }
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException ex) {
                throw new Failure(BAD_REQUEST, "Parameter " + name + " is not a number.");
            }
        }

        boolean flag(String name) {
            return "1".equals(text(name)) || "true".equalsIgnoreCase(text(name));
        }
    }

    /** The answer being built: extra root attributes and the content elements. */
    static class Xml {
        final List<Object> rootAttributes = new ArrayList<Object>();
        final StringBuilder body = new StringBuilder();

        Xml open(String name, Object... attributes) {
            body.append('<').append(name);
            attributes(body, attributes);
            body.append('>');
            return this;
        }

        Xml empty(String name, Object... attributes) {
            body.append('<').append(name);
            attributes(body, attributes);
            body.append("/>");
            return this;
        }

        Xml close(String name) {
            body.append("</").append(name).append('>');
            return this;
        }

        Xml text(String text) {
            body.append(escape(text));
            return this;
        }

        void root(Object... attributes) {
            Collections.addAll(rootAttributes, attributes);
        }

        String finish(int status, String message) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result");
            attributes(sb, "status", status, "message", message);
            attributes(sb, rootAttributes.toArray());
            return sb.append('>').append(body).append("</result>\n").toString();
        }

        private static void attributes(StringBuilder sb, Object... attributes) {
            for (int n = 0; n + 1 < attributes.length; n += 2) {
                Object value = attributes[n + 1];
                if (value == null) {
                    continue;
                }
                if (value instanceof Boolean) {
                    value = ((Boolean) value) ? "1" : "0";
                }
                sb.append(' ').append(attributes[n]).append("=\"").append(escape(String.valueOf(value))).append('"');
            }
        }

        static String escape(String text) {
            StringBuilder sb = new StringBuilder();
            for (char c : text.toCharArray()) {
                switch (c) {
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '&': sb.append("&amp;"); break;
                    case '"': sb.append("&quot;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }
    }

    private final Catalog catalog;
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, Long> searchIds = new HashMap<String, Long>();
    private final Map<String, Integer> referrals = new HashMap<String, Integer>();
    private final List<String> outbox = new ArrayList<String>();
    private final List<String> guestLog = new ArrayList<String>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1001;
    private long nextListId = 5001;
    private long nextSearchId = 1;
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    public StandInBackend() throws Exception {
        this.catalog = Catalog.load();
    }

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 0);
        StandInBackend backend = new StandInBackend();
        backend.start(port);
        System.out.println("Stand-in backend at " + backend.getBaseUrl());
    }

    /** Starts on a free port; returns it. */
    public int start() throws java.io.IOException {
        return start(0);
    }

    /** Starts on the given port (0 = a free one) of the loopback address; returns the port. */
    public synchronized int start(int port) throws java.io.IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", this::handle);
            executor = Executors.newFixedThreadPool(4);
            server.setExecutor(executor);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return server.getAddress().getPort();
    }

    public synchronized int getPort() {
        return (server != null) ? server.getAddress().getPort() : 0;
    }

    /** "http://127.0.0.1:<port>", the value for AppConfig.BACKEND_URL; null before start. */
    public synchronized String getBaseUrl() {
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The mails the backend would have sent (password resets, feedback), oldest first. */
    public synchronized List<String> getOutbox() {
        return new ArrayList<String>(outbox);
    }

    /**
     * Sets a user's subscription (state: ordinal of SortOptions.SubscriptionState, 3 = ACTIVE).
     * Nothing else makes a subscription paid; tests call this.
     */
    public synchronized void setSubscription(int userId, int state, String platform, String expiration, String source) {
        User user = users.get(userId);
        if (user != null) {
            user.subscriptionState = state;
            user.platform = platform;
            user.expiration = expiration;
            user.source = source;
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            if (path.startsWith("/Audio/")) {
                audio(exchange, path);
            } else if (path.startsWith("/Service/") && path.endsWith(".php")) {
                Request request = new Request(path.substring("/Service/".length(), path.length() - ".php".length()));
                request.params.putAll(params);
                send(exchange, 200, "text/xml; charset=UTF-8", answer(request).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/campaign-manager.php")) {
                send(exchange, 200, "text/html; charset=UTF-8", emailSettingsPage(params).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/delete-account.php")) {
                deleteAccountPage(exchange, params);
            } else if (path.startsWith("/Roadblock/")) {
                String page = roadblockPage(path);
                send(exchange, (page != null) ? 200 : 404, "text/html; charset=UTF-8", ((page != null) ? page : "Not found").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException ex) {
            send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Adds name=value pairs; a name alone (as in "&pause") gets "". */
    static void parseForm(String form, Map<String, String> params) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode((eq < 0) ? pair : pair.substring(0, eq));
            params.put(name, (eq < 0) ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception ex) {
            return text;
        }
    }

    /** The episode's audio: a short generated tone, WAV, 8 kHz 8-bit mono; honours a Range. */
    private void audio(HttpExchange exchange, String path) throws java.io.IOException {
        Catalog.Episode episode = null;
        try {
            episode = catalog.episodes.get(Long.parseLong(path.substring("/Audio/".length()).replace(".wav", "")));
        } catch (NumberFormatException ex) {
            // no such episode
        }
        if (episode == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] wav = wav(episode.duration, 220 + (int) (episode.id % 10) * 40);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            try {
                int from = Integer.parseInt(bounds[0]);
                int to = bounds[1].isEmpty() ? wav.length - 1 : Math.min(Integer.parseInt(bounds[1]), wav.length - 1);
                if (from <= to) {
                    byte[] part = new byte[to - from + 1];
                    System.arraycopy(wav, from, part, 0, part.length);
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
                    send(exchange, 206, "audio/wav", part);
                    return;
                }
            } catch (NumberFormatException ex) {
                // an unreadable range gets the whole file
            }
        }
        send(exchange, 200, "audio/wav", wav);
    }

    static byte[] wav(int seconds, int frequency) {
        int rate = 8000;
        int samples = rate * Math.max(1, seconds);
        byte[] wav = new byte[44 + samples];
        String[] tags = { "RIFF", "WAVE", "fmt ", "data" };
        System.arraycopy(tags[0].getBytes(StandardCharsets.US_ASCII), 0, wav, 0, 4);
        putInt(wav, 4, 36 + samples);
        System.arraycopy(tags[1].getBytes(StandardCharsets.US_ASCII), 0, wav, 8, 4);
        System.arraycopy(tags[2].getBytes(StandardCharsets.US_ASCII), 0, wav, 12, 4);
        putInt(wav, 16, 16);
        wav[20] = 1; // PCM
        wav[22] = 1; // mono
        putInt(wav, 24, rate);
        putInt(wav, 28, rate); // bytes per second
        wav[32] = 1; // block align
        wav[34] = 8; // bits per sample
        System.arraycopy(tags[3].getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
        putInt(wav, 40, samples);
        for (int n = 0; n < samples; n++) {
            wav[44 + n] = (byte) (128 + 40 * Math.sin(2 * Math.PI * frequency * n / rate));
        }
        return wav;
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int n = 0; n < 4; n++) {
            bytes[at + n] = (byte) (value >> (8 * n));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Operations

    private synchronized String answer(Request request) {
        Xml xml = new Xml();
        try {
            request.user = users.get((int) request.number("uid"));
            String message = operate(request, xml);
            return xml.finish(OK, (message != null) ? message : "");
        } catch (Failure failure) {
            return new Xml().finish(failure.status, failure.getMessage());
        }
    }

    /** Runs one operation into xml; returns the answer's message (null for none). */
    private String operate(Request r, Xml xml) throws Failure {
        switch (r.operation) {
            // request classes
            case "GetAdCart": return adCart(r, xml);
            case "GetAlert": return alert(r, xml);
            case "GetCarousel": return carousel(r, xml);
            case "CreateFavoritesList": return createList(r, xml);
            case "CreateFavoritesFromWizard": return favoritesFromWizard(r, xml);
            case "GetFavorites": writeLists(xml, user(r), r.flag("live")); return null;
            case "GetEpisodeFeed": return episodeFeed(r, xml);
            case "GetFeedEpisodes": return feedEpisodes(r, xml);
            case "GetSharedFeed": return sharedFeed(r, xml);
            case "GetFeed": feed(xml, r.user, feed(r.number("fid")), 0, FEED_PAGE); return null;
            case "AuthenticateFeed": return authenticateFeed(r, xml);
            case "ResetPassword": return resetPassword(r);
            case "GetFrontPage": return frontPage(r, xml);
            case "GetGenres": return genres(xml);
            case "GetInviteFlow": return inviteFlow(r, xml);
            case "SaveGenres": return saveGenres(r, xml);
            case "RedeemPromoCode": return redeem(r, xml);
            case "CheckHeadUnit": return headUnit(r, xml);
            case "GetRecommendations": return recommendations(r, xml);
            case "GetRoadblocks": return roadblocks(r.user, xml, true);
            case "Search": return search(r, xml);
            case "GetUserState": return userState(r, xml);
            case "GetStationGroups": return stationGroups(xml);
            case "GetStation": return station(r, xml);
            case "GetStationPlaylist": return stationPlaylist(r, xml);
            case "GetSubscription": return subscription(r, xml);
            case "UpdateAccount": return updateAccount(r, xml);
            case "LoginUser": return login(r, xml);
            case "MigrateLegacyUser": return migrate(r, xml);
            case "RegisterUser": return register(r, xml);
            case "GetUser": writeUser(xml, user(r), false); return null;
            case "GetWizardCards": return wizardCards(xml);
            case "GetPreloads": return preloads(r, xml);
            case "DeleteAccount": users.remove(user(r).id); return "Account deleted.";
            // PostService
            case "PostAction": return action(r);
            case "PostUsage": return usage(r);
            case "AddBookmark": user(r).bookmarks.put(episode(r.number("eid")).id, r.number("offset") * 1000L); return null;
            case "DeleteBookmark": user(r).bookmarks.remove(r.number("eid")); return null;
            case "UpdateEpisodeHeardStatus": user(r).heard.put(episode(r.number("eid")).id, (int) r.number("heard")); return null;
            case "FeedRate": return rate(r);
            case "EditFavorites": return editFavorites(r);
            case "EditListenLater": return editListenLater(r);
            case "AddFavorite": return addFavorite(r, true);
            case "RemoveFavorite": return addFavorite(r, false);
            case "FeedBan": return ban(r);
            case "EditMyStations": return deleteLists(r);
            case "AddRemoveFavorite": return setFeedLists(r);
            case "RenameList": return renameList(r);
            case "FbidPost": user(r).fbid = r.text("fbid"); return null;
            case "SubmitPrivacySettings": return privacy(r);
            case "PostDeviceToken": return deviceToken(r);
            case "GeoPost": return location(r);
            case "PostQuestionResponse": user(r).answers.put(r.number("qid"), r.text("value")); return null;
            case "PostContentError": return contentError(r);
            case "PostSubscriptionReceipt": return receipt(r, xml);
            case "PostFacebookAction": return socialAction(r);
            case "SendContacts": return contacts(r, xml);
            case "FeedbackPost": return feedback(r);
            default:
                throw new Failure(NOT_FOUND, "Unknown operation " + r.operation + ".");
        }
    }

    private static User user(Request r) throws Failure {
        if (r.user == null) {
            throw new Failure(LOGIN_REQUIRED, "Please sign in.");
        }
        return r.user;
    }

    private Catalog.Feed feed(long id) throws Failure {
        Catalog.Feed feed = catalog.feeds.get(id);
        if (feed == null) {
            throw new Failure(NOT_FOUND, "No feed " + id + ".");
        }
        return feed;
    }

    private Catalog.Episode episode(long id) throws Failure {
        Catalog.Episode episode = catalog.episodes.get(id);
        if (episode == null) {
            throw new Failure(NOT_FOUND, "No episode " + id + ".");
        }
        return episode;
    }

    private static boolean subscriber(User user) {
        return user != null && user.subscriptionState == ACTIVE;
    }

    private static boolean locked(User user, Catalog.Feed feed) {
        return feed.premium && (user == null || !user.feedSignIns.contains(feed.id));
    }

    /** Feeds a listener can be shown: no ad feeds, none the user banned. */
    private List<Catalog.Feed> listenable(User user) {
        List<Catalog.Feed> feeds = new ArrayList<Catalog.Feed>();
        for (Catalog.Feed feed : catalog.feeds.values()) {
            if (!feed.ad && (user == null || !user.bans.contains(feed.id))) {
                feeds.add(feed);
            }
        }
        return feeds;
    }

    // ---- writers

    private void openPodcast(Xml xml, User user, Catalog.Feed feed, int known) {
        Catalog.Genre genre = catalog.genres.get(feed.genre);
        xml.open("podcast", "id", feed.id, "name", feed.name, "author", feed.author, "description", feed.description,
                "category", (genre != null) ? genre.name : "", "genre", feed.genre,
                "updated", feed.episodes.isEmpty() ? 0L : feed.episodes.get(0).publishedMillis(),
                "locked", locked(user, feed), "known", known, "url", feed.premium ? signIn(feed) : null,
                "skippable", !feed.ad);
    }

    /** The address the app opens its sign-in screen for (it names the feed as fid). */
    private static String signIn(Catalog.Feed feed) {
        return "app://subscriptionLogin?fid=" + feed.id;
    }

    private void writeEpisode(Xml xml, User user, Catalog.Episode episode, String source, String sourceTitle) {
        Long bookmark = (user != null) ? user.bookmarks.get(episode.id) : null;
        Integer heard = (user != null) ? user.heard.get(episode.id) : null;
        xml.empty("episode", "id", episode.id, "feedId", episode.feed.id, "title", episode.title,
                "description", episode.description,
                "url", locked(user, episode.feed) ? "" : baseUrl + "/Audio/" + episode.id + ".wav",
                "published", episode.published, "duration", episode.duration, "premium", episode.premium,
                "heard", (heard != null) ? heard : 0, "offset", (bookmark != null) ? bookmark : 0L,
                "source", source, "sourceTitle", sourceTitle,
                "subscriptionUrl", locked(user, episode.feed) ? signIn(episode.feed) : null);
    }

    /** A podcast with its episodes from index 0 to end (exclusive); known = first not new. */
    private void feed(Xml xml, User user, Catalog.Feed feed, int known, int end) {
        openPodcast(xml, user, feed, known);
        for (int n = 0; n < Math.min(end, feed.episodes.size()); n++) {
            writeEpisode(xml, user, feed.episodes.get(n), null, null);
        }
        xml.close("podcast");
    }

    private void writeLists(Xml xml, User user, boolean live) {
        for (UserList list : user.lists.values()) {
            xml.open("playlist", "id", 1, "lid", list.lid, "name", list.name, "favorite", true);
            for (long fid : list.feeds) {
                Catalog.Feed feed = catalog.feeds.get(fid);
                if (feed != null) {
                    feed(xml, user, feed, 0, live ? 1 : 0);
                }
            }
            xml.close("playlist");
        }
    }

    private void writeUser(Xml xml, User user, boolean newUser) {
        String name = user.email.contains("@") ? user.email.substring(0, user.email.indexOf('@')) : "Listener " + user.id;
        int follows = 0;
        for (UserList list : user.lists.values()) {
            follows += list.feeds.size();
        }
        String share = user.privacy.get("shareEnabled");
        xml.empty("user", "id", user.id, "email", user.email, "name", name, "subscriptionState", user.subscriptionState,
                "premium", subscriber(user), "subscribed", subscriber(user), "status", (share != null) ? share : "0",
                "push", user.deviceToken != null, "listens", user.listens, "shares", user.shares, "follows", follows,
                "newUser", newUser);
        xml.empty("flag", "name", "frontPageAds", "value", !subscriber(user));
        xml.empty("flag", "name", "roadblocks", "value", !subscriber(user) && !catalog.roadblocks.isEmpty());
        xml.empty("flag", "name", "premiumFeeds", "value", subscriber(user));
        xml.empty("account", "email", user.email, "name", name, "created", user.created, "listens", user.listens,
                "linkedProvider", user.linked.get("provider"));
        roadblocks(user, xml, false);
    }

    // ---- request classes

    private String adCart(Request r, Xml xml) throws Failure {
        if (subscriber(r.user)) {
            throw new Failure(NOT_FOUND, "No ads for subscribers.");
        }
        for (Catalog.Feed feed : catalog.feeds.values()) {
            if (feed.ad && !feed.episodes.isEmpty()) {
                Catalog.Episode ad;
                if (r.flag("welcome")) {
                    ad = feed.episodes.get(0);
                } else {
                    // the other ads take turns, per user
                    int turn = (r.user != null) ? r.user.adTurn++ : (int) (r.number("nextEid") % 97);
                    int count = Math.max(1, feed.episodes.size() - 1);
                    ad = feed.episodes.get(Math.min(feed.episodes.size() - 1, 1 + turn % count));
                }
                openPodcast(xml, r.user, feed, 0);
                writeEpisode(xml, r.user, ad, "AdInternal", feed.name);
                xml.close("podcast");
                return null;
            }
        }
        throw new Failure(NOT_FOUND, "No ads.");
    }

    private String alert(Request r, Xml xml) throws Failure {
        List<Long> ids = catalog.alerts.get(r.text("aid"));
        if (ids == null) {
            throw new Failure(NOT_FOUND, "No alert " + r.text("aid") + ".");
        }
        for (long id : ids) {
            Catalog.Episode episode = episode(id);
            openPodcast(xml, r.user, episode.feed, 0);
            writeEpisode(xml, r.user, episode, "BreakingNews", episode.feed.name);
            xml.close("podcast");
        }
        return null;
    }

    private String carousel(Request r, Xml xml) throws Failure {
        long station = r.number("sid");
        long id = r.number("cid");
        for (Catalog.Carousel carousel : catalog.carousels) {
            if (carousel.station == station && (id == 0 || carousel.id == id)) {
                StringBuilder slides = new StringBuilder("[");
                for (String[] slide : carousel.slides) {
                    Catalog.Feed feed = catalog.feeds.get(Long.parseLong(slide[0]));
                    if (slides.length() > 1) {
                        slides.append(',');
                    }
                    slides.append("{\"class\":\"class_feed\",\"id\":\"").append(slide[0]).append("\",\"feedId\":").append(slide[0])
                            .append(",\"title\":").append(json(slide[1]))
                            .append(",\"name\":").append(json((feed != null) ? feed.name : ""))
                            .append(",\"premium\":").append(feed != null && feed.premium).append('}');
                }
                slides.append(']');
                String json;
                if (carousel.page) {
                    json = "{\"class_page\":[{\"class\":\"class_carousel\",\"id\":\"carousel-" + carousel.id + "\",\"height\":" + carousel.height
                            + ",\"width\":" + carousel.width + ",\"class_carousel\":" + slides + "}]}";
                } else {
                    json = "{\"height\":" + carousel.height + ",\"width\":" + carousel.width + ",\"class_carousel\":" + slides + "}";
                }
                xml.open("carousel", "stationId", carousel.station, "carouselId", carousel.id).text(json).close("carousel");
                return null;
            }
        }
        throw new Failure(NOT_FOUND, "No carousel " + id + " for station " + station + ".");
    }

    static String json(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    private UserList newList(User user, String name) {
        UserList list = new UserList();
        list.lid = nextListId++;
        list.name = name;
        user.lists.put(list.lid, list);
        return list;
    }

    /** The list with this id; lid 0 names the user's first list (made when there is none). */
    private UserList list(User user, long lid) throws Failure {
        if (lid == 0) {
            return user.lists.isEmpty() ? newList(user, "My Favorites") : user.lists.values().iterator().next();
        }
        UserList list = user.lists.get(lid);
        if (list == null) {
            throw new Failure(NOT_FOUND, "No list " + lid + ".");
        }
        return list;
    }

    private String createList(Request r, Xml xml) throws Failure {
        User user = user(r);
        String name = r.text("name").trim();
        if (name.isEmpty()) {
            throw new Failure(BAD_REQUEST, "The list needs a name.");
        }
        long fid = r.number("fid");
        if (fid != 0) {
            feed(fid);
        }
        UserList list = newList(user, name);
        if (fid != 0) {
            list.feeds.add(fid);
        }
        writeLists(xml, user, false);
        return "List " + name + " created.";
    }

    private String favoritesFromWizard(Request r, Xml xml) throws Failure {
        User user = user(r);
        Set<Long> picked = new LinkedHashSet<Long>();
        for (long fid : Catalog.ids(r.text("searched") + "," + r.text("picked"))) {
            Catalog.Feed feed = catalog.feeds.get(fid);
            if (feed != null && !feed.ad) {
                picked.add(fid);
            }
        }
        // each picked category brings its two best rated feeds
        for (long genre : Catalog.ids(r.text("cats"))) {
            int taken = 0;
            for (Catalog.Feed feed : byRating(user)) {
                if (feed.genre == genre && taken < 2) {
                    picked.add(feed.id);
                    taken++;
                }
            }
        }
        if (picked.isEmpty()) {
            throw new Failure(BAD_REQUEST, "Nothing was picked.");
        }
        UserList list = list(user, 0);
        for (long fid : picked) {
            if (!list.feeds.contains(fid)) {
                list.feeds.add(fid);
            }
        }
        writeLists(xml, user, false);
        return null;
    }

    /** Listenable feeds, best rated (by all users) first. */
    private List<Catalog.Feed> byRating(User user) {
        final Map<Long, Integer> score = new HashMap<Long, Integer>();
        for (User other : users.values()) {
            for (Map.Entry<Long, Integer> rating : other.ratings.entrySet()) {
                Integer sum = score.get(rating.getKey());
                score.put(rating.getKey(), ((sum != null) ? sum : 0) + rating.getValue());
            }
        }
        List<Catalog.Feed> feeds = listenable(user);
        Collections.sort(feeds, (x, y) -> {
            int sx = score.containsKey(x.id) ? score.get(x.id) : 0;
            int sy = score.containsKey(y.id) ? score.get(y.id) : 0;
            return (sx != sy) ? Integer.compare(sy, sx) : Long.compare(x.id, y.id);
        });
        return feeds;
    }

    private String episodeFeed(Request r, Xml xml) throws Failure {
        Catalog.Episode episode = episode(r.number("eid"));
        int index = episode.feed.episodes.indexOf(episode);
        feed(xml, r.user, episode.feed, 0, Math.max(FEED_PAGE, index + 1));
        return null;
    }

    private String feedEpisodes(Request r, Xml xml) throws Failure {
        Catalog.Feed feed = feed(r.number("fid"));
        long since = r.number("since");
        if (since != 0) {
            int index = feed.episodes.indexOf(episode(since));
            if (index < 0) {
                throw new Failure(BAD_REQUEST, "Episode " + since + " is not in feed " + feed.id + ".");
            }
            feed(xml, r.user, feed, 0, index);
            return null;
        }
        int offset = (int) Math.max(0, r.number("offset"));
        int limit = (int) r.number("limit");
        if (limit <= 0) {
            throw new Failure(BAD_REQUEST, "limit must be positive.");
        }
        feed(xml, r.user, feed, Math.min(offset, feed.episodes.size()), offset + limit);
        return null;
    }

    private String sharedFeed(Request r, Xml xml) throws Failure {
        String key = r.text("key");
        Catalog.Feed feed;
        try {
            if (key.startsWith("e")) {
                feed = episode(Long.parseLong(key.substring(1))).feed;
            } else if (key.startsWith("f")) {
                feed = feed(Long.parseLong(key.substring(1)));
            } else {
                throw new Failure(BAD_REQUEST, "Unreadable share key.");
            }
        } catch (NumberFormatException ex) {
            throw new Failure(BAD_REQUEST, "Unreadable share key.");
        }
        if (!r.text("refid").isEmpty()) {
            Integer count = referrals.get(r.text("refid"));
            referrals.put(r.text("refid"), (count != null) ? count + 1 : 1);
        }
        feed(xml, r.user, feed, 0, FEED_PAGE);
        return null;
    }

    private String authenticateFeed(Request r, Xml xml) throws Failure {
        User user = user(r);
        Catalog.Feed feed = feed(r.number("fid"));
        if (!feed.premium) {
            throw new Failure(BAD_REQUEST, feed.name + " needs no sign-in.");
        }
        if (!feed.user.equals(r.text("user")) || !FeedPassword.matches(feed.password, r.text("epx"))) {
            throw new Failure(NO_USER_ERROR, "Wrong user name or password for " + feed.name + ".");
        }
        user.feedSignIns.add(feed.id);
        feed(xml, user, feed, 0, FEED_PAGE);
        return null;
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email.trim()) && !user.email.isEmpty()) {
                return user;
            }
        }
        return null;
    }

    private String resetPassword(Request r) throws Failure {
        User user = byEmail(r.text("email"));
        if (user == null) {
            throw new Failure(NO_USER_FOR_PW_RESET_ERROR, "No account uses " + r.text("email") + ".");
        }
        user.resetToken = Long.toHexString(random.nextLong());
        outbox.add("To: " + user.email + "\nReset your password: " + baseUrl + "/Service/ResetPassword.php?token=" + user.resetToken);
        return "A link to reset the password was sent to " + user.email + ".";
    }

    /**
     * Front page: the page of episode items from start (those of favorite feeds first, then the
     * others, newest first, without heard ones); the first page also gets the promotions on top
     * and an ad as third item when asked for.
     */
    private String frontPage(Request r, Xml xml) throws Failure {
        User user = r.user;
        int start = (int) Math.max(0, r.number("start"));
        List<Object[]> items = new ArrayList<Object[]>();
        int total = 0;
        if (r.flag("episodes")) {
            Set<Long> favorites = new LinkedHashSet<Long>();
            if (user != null) {
                for (UserList list : user.lists.values()) {
                    favorites.addAll(list.feeds);
                }
            }
            List<Catalog.Episode> fromFavorites = new ArrayList<Catalog.Episode>();
            List<Catalog.Episode> others = new ArrayList<Catalog.Episode>();
            for (Catalog.Feed feed : listenable(user)) {
                for (Catalog.Episode episode : feed.episodes) {
                    Integer heard = (user != null) ? user.heard.get(episode.id) : null;
                    if (heard == null || heard != 2) {
                        (favorites.contains(feed.id) ? fromFavorites : others).add(episode);
                    }
                }
            }
            java.util.Comparator<Catalog.Episode> newest = (x, y) -> Long.compare(y.publishedMillis(), x.publishedMillis());
            Collections.sort(fromFavorites, newest);
            Collections.sort(others, newest);
            for (Catalog.Episode episode : fromFavorites) {
                items.add(new Object[] { episode, "Playlists", "From your favorites" });
            }
            for (Catalog.Episode episode : others) {
                items.add(new Object[] { episode, "Headlines", "New" });
            }
            total = items.size();
            items = new ArrayList<Object[]>(items.subList(Math.min(start, total), Math.min(start + FRONT_PAGE, total)));
        }
        if (start == 0 && r.flag("ads") && !subscriber(user)) {
            for (Catalog.Feed feed : catalog.feeds.values()) {
                if (feed.ad && feed.episodes.size() > 1) {
                    int turn = (user != null) ? user.adTurn++ : 0;
                    Catalog.Episode ad = feed.episodes.get(1 + turn % (feed.episodes.size() - 1));
                    items.add(Math.min(1, items.size()), new Object[] { ad, "AdInternal", "Sponsor" });
                    break;
                }
            }
        }
        // promotions stay out of pages asked for while items wait or while scrolling
        if (start == 0 && r.flag("promos") && !r.flag("waiting")) {
            for (Catalog.Feed feed : listenable(user)) {
                if (feed.promo && !feed.episodes.isEmpty()) {
                    items.add(0, new Object[] { feed.episodes.get(0), "NewUserWelcome", "Featured" });
                }
            }
        }
        Set<Long> written = new LinkedHashSet<Long>();
        for (Object[] item : items) {
            Catalog.Feed feed = ((Catalog.Episode) item[0]).feed;
            if (written.add(feed.id)) {
                openPodcast(xml, user, feed, 0);
                xml.close("podcast");
            }
        }
        for (Object[] item : items) {
            writeEpisode(xml, user, (Catalog.Episode) item[0], (String) item[1], (String) item[2]);
        }
        xml.root("total", total);
        return null;
    }

    private String genres(Xml xml) {
        for (Catalog.Genre genre : catalog.genres.values()) {
            xml.empty("tag", "id", genre.id, "name", genre.name, "color", genre.color);
        }
        return null;
    }

    private String inviteFlow(Request r, Xml xml) throws Failure {
        User user = user(r);
        org.w3c.dom.Element invite = catalog.invites.get((int) r.number("id"));
        if (invite == null) {
            throw new Failure(NOT_FOUND, "No invite flow " + r.text("id") + ".");
        }
        String name = user.email.contains("@") ? user.email.substring(0, user.email.indexOf('@')) : "A friend";
        List<Object> attributes = new ArrayList<Object>();
        org.w3c.dom.NamedNodeMap map = invite.getAttributes();
        for (int n = 0; n < map.getLength(); n++) {
            attributes.add(map.item(n).getNodeName());
            attributes.add(map.item(n).getNodeValue().replace("{name}", name));
        }
        xml.empty("invite", attributes.toArray());
        return null;
    }

    private String saveGenres(Request r, Xml xml) throws Failure {
        User user = user(r);
        List<Long> ids = Catalog.ids(r.text("tags"));
        if (ids.isEmpty() || ids.size() > 3) {
            throw new Failure(BAD_REQUEST, "Pick one to three genres.");
        }
        user.genres.clear();
        for (long id : ids) {
            if (catalog.genres.containsKey(id) && !user.genres.contains(id)) {
                user.genres.add(id);
            }
        }
        xml.root("saved", user.genres.size());
        return null;
    }

    private String redeem(Request r, Xml xml) throws Failure {
        User user = user(r);
        String code = r.text("code").trim().toUpperCase(Locale.US);
        org.w3c.dom.Element promo = catalog.promos.get(code);
        if (promo == null) {
            throw new Failure(NOT_FOUND, "Unknown code " + r.text("code") + ".");
        }
        if (!user.redeemed.add(code)) {
            throw new Failure(BAD_REQUEST, "You already used this code.");
        }
        xml.empty("promo", "code", code, "description", promo.getAttribute("description"), "months", promo.getAttribute("months"));
        return promo.getAttribute("description");
    }

    private String headUnit(Request r, Xml xml) throws Failure {
        for (String unit : catalog.headUnits) {
            if (unit.equalsIgnoreCase(r.text("unit"))) {
                boolean favorites = false;
                if (r.user != null) {
                    for (UserList list : r.user.lists.values()) {
                        favorites |= !list.feeds.isEmpty();
                    }
                }
                // favorites play at once; without them the front page is shown
                xml.empty("unit", "name", unit, "playStation", favorites, "stationId", favorites ? 1 : 9);
                return null;
            }
        }
        throw new Failure(NOT_FOUND, "Unknown head unit " + r.text("unit") + ".");
    }

    private String recommendations(Request r, Xml xml) throws Failure {
        Catalog.Feed feed = feed(r.number("fid"));
        List<Catalog.Feed> recommended = new ArrayList<Catalog.Feed>();
        recommended.add(feed);
        for (Catalog.Feed other : byRating(r.user)) {
            if (other.genre == feed.genre && other != feed) {
                recommended.add(other);
            }
        }
        for (Catalog.Feed other : byRating(r.user)) {
            if (!recommended.contains(other) && recommended.size() < 6) {
                recommended.add(other);
            }
        }
        for (Catalog.Feed other : recommended) {
            feed(xml, r.user, other, 0, 1);
        }
        return null;
    }

    private String roadblocks(User user, Xml xml, boolean schedule) {
        boolean enabled = !subscriber(user) && !catalog.roadblocks.isEmpty();
        if (enabled) {
            for (Map.Entry<Long, String> roadblock : catalog.roadblocks.entrySet()) {
                xml.empty("roadblock", "id", roadblock.getKey(), "url", baseUrl + "/Roadblock/" + roadblock.getKey() + ".html");
            }
        }
        if (schedule) {
            xml.empty("schedule", "enabled", enabled, "interval", catalog.roadblockInterval, "perDay", catalog.roadblocksPerDay);
        }
        return null;
    }

    private String search(Request r, Xml xml) throws Failure {
        String phrase = r.text("q").trim();
        if (phrase.isEmpty()) {
            throw new Failure(BAD_REQUEST, "Nothing to search for.");
        }
        String key = phrase.toLowerCase(Locale.US);
        Long id = searchIds.get(key);
        if (id == null) {
            id = nextSearchId++;
            searchIds.put(key, id);
        }
        List<Catalog.Feed> found = new ArrayList<Catalog.Feed>();
        for (Catalog.Feed feed : listenable(r.user)) {
            Catalog.Genre genre = catalog.genres.get(feed.genre);
            String text = (feed.name + " " + feed.author + " " + feed.description + " " + ((genre != null) ? genre.name : "")).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : key.split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(feed);
            }
        }
        int start = (int) Math.max(0, r.number("start"));
        int max = (r.number("max") > 0) ? (int) r.number("max") : FEED_PAGE;
        xml.open("search", "id", id, "phrase", phrase, "total", found.size());
        for (Catalog.Feed feed : found.subList(Math.min(start, found.size()), Math.min(start + max, found.size()))) {
            feed(xml, r.user, feed, 0, 1);
        }
        xml.close("search");
        return null;
    }

    private String userState(Request r, Xml xml) throws Failure {
        User user = user(r);
        Set<Long> ids = new LinkedHashSet<Long>(user.heard.keySet());
        ids.addAll(user.bookmarks.keySet());
        for (long id : ids) {
            Catalog.Episode episode = catalog.episodes.get(id);
            if (episode != null) {
                writeEpisode(xml, user, episode, null, null);
            }
        }
        for (long fid : user.bans) {
            xml.empty("ban", "fid", fid);
        }
        return null;
    }

    private String stationGroups(Xml xml) {
        for (Catalog.Group group : catalog.groups) {
            xml.open("group", "id", group.id, "name", group.name, "color", group.color);
            for (Catalog.Station station : group.stations) {
                xml.empty("station", "id", station.id, "lid", 0, "name", station.name, "description", station.description, "groups", group.id);
            }
            xml.close("group");
        }
        return null;
    }

    private String station(Request r, Xml xml) throws Failure {
        long sid = r.number("sid");
        int start = (int) Math.max(0, r.number("start"));
        List<Catalog.Feed> feeds = new ArrayList<Catalog.Feed>();
        if (sid == 1 || sid == 3) {
            User user = user(r);
            UserList list = list(user, r.number("lid"));
            xml.open("playlist", "id", sid, "lid", list.lid, "name", list.name, "favorite", true);
            for (long fid : list.feeds) {
                feed(xml, user, catalog.feeds.get(fid), 0, 3);
            }
            xml.close("playlist");
            return null;
        } else if (sid == 13) {
            User user = user(r);
            xml.open("station", "id", 13, "lid", 0, "name", "Listen Later");
            // one podcast per feed, holding its Listen Later episodes in list order
            Map<Catalog.Feed, List<Catalog.Episode>> byFeed = new LinkedHashMap<Catalog.Feed, List<Catalog.Episode>>();
            for (long eid : user.listenLater) {
                Catalog.Episode episode = catalog.episodes.get(eid);
                if (!byFeed.containsKey(episode.feed)) {
                    byFeed.put(episode.feed, new ArrayList<Catalog.Episode>());
                }
                byFeed.get(episode.feed).add(episode);
            }
            for (Map.Entry<Catalog.Feed, List<Catalog.Episode>> entry : byFeed.entrySet()) {
                openPodcast(xml, user, entry.getKey(), 0);
                for (Catalog.Episode episode : entry.getValue()) {
                    writeEpisode(xml, user, episode, null, null);
                }
                xml.close("podcast");
            }
            xml.close("station");
            return null;
        } else if (sid == 7) {
            User user = user(r);
            for (long fid : user.bans) {
                feeds.add(catalog.feeds.get(fid));
            }
            xml.open("station", "id", 7, "lid", 0, "name", "Banned");
        } else {
            Catalog.Station station = catalog.stations.get(sid);
            if (station == null) {
                throw new Failure(NOT_FOUND, "No station " + sid + ".");
            }
            for (long fid : station.feeds) {
                if (r.user == null || !r.user.bans.contains(fid)) {
                    feeds.add(catalog.feeds.get(fid));
                }
            }
            xml.open("station", "id", sid, "lid", r.number("lid"), "name", station.name, "description", station.description);
        }
        // only the banned feeds come in pages; a station of the browser comes whole
        if (sid != 7) {
            start = 0;
        }
        for (Catalog.Feed feed : feeds.subList(Math.min(start, feeds.size()), Math.min(start + FEED_PAGE, feeds.size()))) {
            feed(xml, r.user, feed, 0, 3);
        }
        xml.close("station");
        return null;
    }

    private String stationPlaylist(Request r, Xml xml) throws Failure {
        List<Catalog.Feed> feeds = new ArrayList<Catalog.Feed>();
        for (long fid : Catalog.ids(r.text("fids"))) {
            Catalog.Feed feed = catalog.feeds.get(fid);
            if (feed != null && !feed.ad) {
                feeds.add(feed);
            }
        }
        if (feeds.isEmpty()) {
            throw new Failure(BAD_REQUEST, "No feeds for the playlist.");
        }
        xml.open("station", "id", r.number("sid"), "lid", r.number("lid"), "name", r.text("name"));
        for (Catalog.Feed feed : feeds) {
            feed(xml, r.user, feed, 0, 3);
        }
        xml.close("station");
        return null;
    }

    private String subscription(Request r, Xml xml) throws Failure {
        User user = user(r);
        xml.empty("subscription", "userId", user.id, "state", user.subscriptionState, "platform", user.platform,
                "expiration", user.expiration, "source", user.source);
        return null;
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("stand-in:" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void checkEmail(String email) throws Failure {
        int at = email.indexOf('@');
        if (at <= 0 || email.indexOf('.', at) < 0 || email.contains(" ")) {
            throw new Failure(BAD_REQUEST, "Please enter a valid email address.");
        }
    }

    private String updateAccount(Request r, Xml xml) throws Failure {
        User user = user(r);
        String email = r.text("email").trim();
        checkEmail(email);
        User other = byEmail(email);
        if (other != null && other != user) {
            throw new Failure(USER_ALREADY_EXISTS_ERROR, "Another account uses " + email + ".");
        }
        user.email = email;
        // an empty password keeps the current one
        if (!r.text("password").isEmpty()) {
            user.passwordHash = hash(r.text("password"));
        }
        writeUser(xml, user, false);
        return "Account updated.";
    }

    private void link(User user, Request r) throws Failure {
        if (!r.text("linkedId").isEmpty()) {
            user.linked.put("id", r.text("linkedId"));
            user.linked.put("list", String.valueOf(r.number("linkedList")));
            user.linked.put("user", r.text("linkedUser"));
            user.linked.put("provider", r.text("linkedProvider"));
        }
    }

    private User newUser() {
        User user = new User();
        user.id = nextUserId++;
        users.put(user.id, user);
        newList(user, "My Favorites");
        return user;
    }

    private String login(Request r, Xml xml) throws Failure {
        User user = byEmail(r.text("email"));
        if (user == null || !user.passwordHash.equals(hash(r.text("password")))) {
            throw new Failure(NO_USER_ERROR, "Wrong email or password.");
        }
        link(user, r);
        writeUser(xml, user, false);
        return null;
    }

    private String migrate(Request r, Xml xml) throws Failure {
        long legacyId = r.number("legacyId");
        if (legacyId <= 0) {
            throw new Failure(BAD_REQUEST, "No legacy account id.");
        }
        User user = null;
        for (User candidate : users.values()) {
            if (candidate.legacyId == legacyId) {
                user = candidate;
            }
        }
        boolean created = (user == null);
        if (created) {
            user = newUser();
            user.legacyId = legacyId;
        }
        user.device = r.text("device");
        // kept as told, but it does not make the subscription paid
        long expiration = r.number("expiration");
        user.legacyExpiration = (expiration > 0) ? format(expiration) : null;
        user.legacySource = r.text("source");
        writeUser(xml, user, created);
        return null;
    }

    private static String format(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private String register(Request r, Xml xml) throws Failure {
        String email = r.text("email").trim();
        checkEmail(email);
        if (r.text("password").isEmpty()) {
            throw new Failure(BAD_REQUEST, "Please enter a password.");
        }
        User existing = byEmail(email);
        if (existing != null) {
            if (r.number("mode") == 0 && existing.passwordHash.equals(hash(r.text("password")))) {
                link(existing, r);
                writeUser(xml, existing, false);
                return null;
            }
            throw new Failure(USER_ALREADY_EXISTS_ERROR, "An account with " + email + " already exists.");
        }
        User user = null;
        try {
            User previous = users.get(Integer.parseInt(r.text("prevUid").trim()));
            if (previous != null && previous.email.isEmpty()) {
                user = previous;
            }
        } catch (NumberFormatException ex) {
            // no previous user
        }
        if (user == null) {
            user = newUser();
        }
        user.email = email;
        user.passwordHash = hash(r.text("password"));
        link(user, r);
        writeUser(xml, user, true);
        return null;
    }

    private String wizardCards(Xml xml) {
        for (Catalog.Card card : catalog.cards) {
            xml.open("card", "type", card.type, "title", card.title, "subtitle", card.subtitle);
            if ("category".equals(card.type)) {
                for (Catalog.Genre genre : catalog.genres.values()) {
                    xml.empty("item", "id", genre.id, "name", genre.name, "title", genre.name);
                }
            } else if ("feed".equals(card.type)) {
                List<Catalog.Feed> feeds = byRating(null);
                for (Catalog.Feed feed : feeds.subList(0, Math.min(6, feeds.size()))) {
                    xml.empty("item", "id", feed.id, "name", feed.name, "title", feed.author);
                }
            }
            xml.close("card");
        }
        return null;
    }

    private String preloads(Request r, Xml xml) throws Failure {
        User user = user(r);
        Set<Long> feeds = new LinkedHashSet<Long>();
        for (UserList list : user.lists.values()) {
            feeds.addAll(list.feeds);
        }
        for (long fid : feeds) {
            Catalog.Feed feed = catalog.feeds.get(fid);
            if (feed != null && !user.bans.contains(fid) && !feed.episodes.isEmpty() && !locked(user, feed)) {
                Catalog.Episode newest = feed.episodes.get(0);
                int kb = (44 + 8000 * Math.max(1, newest.duration) + 1023) / 1024;
                xml.empty("preload", "eid", newest.id, "url", baseUrl + "/Audio/" + newest.id + ".wav", "size", Math.min(16, kb), "ping", true);
            }
        }
        return null;
    }

    // ---- PostService

    /** Records a post in the user's (or the guests') log. */
    private void log(Request r, String entry) {
        (r.user != null ? r.user.actions : guestLog).add(r.operation + ": " + entry);
    }

    private String action(Request r) throws Failure {
        String action = r.text("action");
        if (action.isEmpty()) {
            throw new Failure(BAD_REQUEST, "No action.");
        }
        log(r, action + " " + new java.util.TreeMap<String, String>(r.params));
        if ("startedShow".equals(action) && r.user != null) {
            r.user.listens++;
        }
        return null;
    }

    private String usage(Request r) throws Failure {
        User user = user(r);
        long eid = episode(r.number("eid")).id;
        user.positions.put(eid, r.number("completed"));
        if (r.has("skipped")) {
            user.skips++;
        }
        return null;
    }

    private String rate(Request r) throws Failure {
        long rating = r.number("rating");
        if (rating != 1 && rating != -1) {
            throw new Failure(BAD_REQUEST, "A rating is 1 or -1.");
        }
        user(r).ratings.put(feed(r.number("fid")).id, (int) rating);
        return null;
    }

    private List<Long> knownFeeds(String list) {
        List<Long> feeds = new ArrayList<Long>();
        for (long fid : Catalog.ids(list)) {
            if (catalog.feeds.containsKey(fid) && !feeds.contains(fid)) {
                feeds.add(fid);
            }
        }
        return feeds;
    }

    private String editFavorites(Request r) throws Failure {
        UserList list = list(user(r), r.number("lid"));
        list.feeds.clear();
        list.feeds.addAll(knownFeeds(r.text("flist")));
        return null;
    }

    private String editListenLater(Request r) throws Failure {
        // the episode list comes as the last "lid" parameter
        User user = user(r);
        user.listenLater.clear();
        for (long eid : Catalog.ids(r.text("lid"))) {
            if (catalog.episodes.containsKey(eid) && !user.listenLater.contains(eid)) {
                user.listenLater.add(eid);
            }
        }
        return null;
    }

    private String addFavorite(Request r, boolean add) throws Failure {
        UserList list = list(user(r), r.number("lid"));
        long fid = feed(r.number("fid")).id;
        list.feeds.remove(fid);
        if (add) {
            list.feeds.add(fid);
        }
        return null;
    }

    private String ban(Request r) throws Failure {
        User user = user(r);
        long fid = feed(r.number("fid")).id;
        if (r.has("remove")) {
            user.bans.remove(fid);
        } else {
            user.bans.add(fid);
        }
        return null;
    }

    private String deleteLists(Request r) throws Failure {
        // the app sends the lists that remain
        user(r).lists.keySet().retainAll(Catalog.ids(r.text("llist")));
        return null;
    }

    private String setFeedLists(Request r) throws Failure {
        User user = user(r);
        long fid = feed(r.number("fid")).id;
        List<Long> lids = Catalog.ids(r.text("lid"));
        for (UserList list : user.lists.values()) {
            list.feeds.remove(fid);
            if (lids.contains(list.lid)) {
                list.feeds.add(fid);
            }
        }
        return null;
    }

    private String renameList(Request r) throws Failure {
        String name = r.text("name").trim();
        if (name.isEmpty()) {
            throw new Failure(BAD_REQUEST, "The list needs a name.");
        }
        UserList list = user(r).lists.get(r.number("lid"));
        if (list == null) {
            throw new Failure(NOT_FOUND, "No list " + r.text("lid") + ".");
        }
        list.name = name;
        return null;
    }

    private String privacy(Request r) throws Failure {
        User user = user(r);
        for (String name : new String[] { "shareEnabled", "listen", "thumbs", "favs", "manual" }) {
            user.privacy.put(name, r.text(name));
        }
        return null;
    }

    private String deviceToken(Request r) throws Failure {
        if (r.text("token").isEmpty() || "null".equals(r.text("token"))) {
            throw new Failure(BAD_REQUEST, "No token.");
        }
        if (r.user != null) {
            r.user.deviceToken = r.text("token");
        } else {
            log(r, r.text("token"));
        }
        return null;
    }

    private String location(Request r) throws Failure {
        String location = r.text("lat") + "," + r.text("long") + " " + r.text("zip");
        if (r.user != null) {
            r.user.location = location;
        } else {
            log(r, location);
        }
        return null;
    }

    private String contentError(Request r) throws Failure {
        if (r.number("fid") == 0 && r.number("eid") == 0) {
            throw new Failure(BAD_REQUEST, "No feed or episode.");
        }
        log(r, "fid=" + r.text("fid") + " eid=" + r.text("eid"));
        return null;
    }

    private String receipt(Request r, Xml xml) throws Failure {
        User user = user(r);
        if (r.text("receipt").isEmpty()) {
            throw new Failure(BAD_REQUEST, "No receipt.");
        }
        user.receipts.add("source=" + r.text("source") + " cid=" + r.text("cid") + " fid=" + r.text("fid") + " " + r.text("receipt"));
        // A receipt is kept, but it does not make the subscription paid.
        xml.root("subscriptionState", user.subscriptionState, "subscriptionExpiration", user.expiration,
                "subscriptionPlatform", user.platform, "subscriptionSource", user.source);
        return null;
    }

    private String socialAction(Request r) throws Failure {
        User user = user(r);
        long type = r.number("type");
        if (type < 1 || type > 3) {
            throw new Failure(BAD_REQUEST, "Unknown action type.");
        }
        user.shares++;
        log(r, "type=" + type + " fid=" + r.text("fid") + " eid=" + r.text("eid"));
        return null;
    }

    private String contacts(Request r, Xml xml) throws Failure {
        User user = user(r);
        // count the objects of the JSON array, outside of strings
        String json = r.text("contacts");
        int count = 0;
        boolean inString = false;
        for (int n = 0; n < json.length(); n++) {
            char c = json.charAt(n);
            if (c == '\\') {
                n++;
            } else if (c == '"') {
                inString = !inString;
            } else if (c == '{' && !inString) {
                count++;
            }
        }
        user.invited += count;
        log(r, "flow=" + r.text("inviteFlowID") + " contacts=" + count);
        xml.root("invited", count);
        return null;
    }

    private String feedback(Request r) throws Failure {
        if (r.text("msg").trim().isEmpty()) {
            throw new Failure(BAD_REQUEST, "The message is empty.");
        }
        outbox.add("To: feedback\nFrom: " + r.text("email") + "\n" + r.text("msg"));
        return "Thanks for the feedback.";
    }

    // ---- web pages

    private synchronized String emailSettingsPage(Map<String, String> params) {
        User user = null;
        try {
            user = users.get(Integer.parseInt(params.get("uid")));
        } catch (Exception ex) {
            // no user
        }
        String email = (user != null) ? user.email : "";
        return "<html><body><h3>Email settings</h3><p>" + Xml.escape(email.isEmpty() ? "Sign in to manage your email." : email)
                + "</p><p>Channel: " + Xml.escape(String.valueOf(params.get("channel"))) + "</p></body></html>";
    }

    /**
     * The account-deletion page (the app's delete-account screen): the user comes from the
     * "userID" cookie (URL-safe Base64 of the decimal id). GET shows the confirmation form; its
     * POST (confirm=1) deletes the account and answers with a page saying SUCCESS. Without a known
     * user the answer is a "Not Found" page.
     */
    private void deleteAccountPage(HttpExchange exchange, Map<String, String> params) throws java.io.IOException {
        int userId = 0;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : (cookies != null) ? cookies.split(";") : new String[0]) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("userID")) {
                try {
                    userId = Integer.parseInt(new String(java.util.Base64.getUrlDecoder().decode(pair[1].trim()), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException ex) {
                    // no user
                }
            }
        }
        String page;
        int code = 200;
        synchronized (this) {
            User user = users.get(userId);
            if (user == null) {
                code = 404;
                page = "<html><head><title>Not Found</title></head><body><p>No such account.</p></body></html>";
            } else if ("POST".equals(exchange.getRequestMethod()) && "1".equals(params.get("confirm"))) {
                users.remove(userId);
                page = "<html><head><title>Account Deleted</title></head><body><p>SUCCESS</p><p>The account "
                        + Xml.escape(user.email) + " was deleted.</p></body></html>";
            } else {
                page = "<html><head><title>Delete Account</title></head><body><form method=\"post\"><p>Delete the account "
                        + Xml.escape(user.email) + " and its lists?</p><input type=\"hidden\" name=\"confirm\" value=\"1\"/>"
                        + "<input type=\"submit\" value=\"Delete Account\"/></form></body></html>";
            }
        }
        send(exchange, code, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String roadblockPage(String path) {
        try {
            String title = catalog.roadblocks.get(Long.parseLong(path.substring("/Roadblock/".length()).replace(".html", "")));
            return (title == null) ? null : "<html><body><h3>" + Xml.escape(title) + "</h3><input type=\"button\" value=\"Continue\"/></body></html>";
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
