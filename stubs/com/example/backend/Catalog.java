/*
 * Part of the stand-in backend (see StandInBackend): the catalog it serves (genres, feeds with
 * episodes, station groups, alerts, promotion codes, head units, invite flows, roadblocks,
 * carousels and wizard cards), read from catalog.xml.
 */
package com.example.backend;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

class Catalog {

    static class Genre {
        long id;
        String name;
        String color;
    }

    static class Feed {
        long id;
        String name;
        String author;
        String description;
        long genre;
        boolean premium;
        boolean promo;
        boolean ad;
        String user;
        String password;
        /** Newest first. */
        final List<Episode> episodes = new ArrayList<Episode>();
    }

    static class Episode {
        long id;
        Feed feed;
        String title;
        String description;
        String published;
        int duration;
        boolean premium;

        long publishedMillis() {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(published).getTime();
            } catch (Exception ex) {
                return 0L;
            }
        }
    }

    static class Station {
        long id;
        long group;
        String name;
        String description;
        final List<Long> feeds = new ArrayList<Long>();
    }

    static class Group {
        long id;
        String name;
        String color;
        final List<Station> stations = new ArrayList<Station>();
    }

    static class Carousel {
        long station;
        long id;
        int height;
        int width;
        boolean page;
        final List<String[]> slides = new ArrayList<String[]>();
    }

    static class Card {
        String type;
        String title;
        String subtitle;
    }

    final Map<Long, Genre> genres = new LinkedHashMap<Long, Genre>();
    final Map<Long, Feed> feeds = new LinkedHashMap<Long, Feed>();
    final Map<Long, Episode> episodes = new LinkedHashMap<Long, Episode>();
    final List<Group> groups = new ArrayList<Group>();
    final Map<Long, Station> stations = new LinkedHashMap<Long, Station>();
    final Map<String, List<Long>> alerts = new LinkedHashMap<String, List<Long>>();
    final Map<String, Element> promos = new LinkedHashMap<String, Element>();
    final List<String> headUnits = new ArrayList<String>();
    final Map<Integer, Element> invites = new LinkedHashMap<Integer, Element>();
    final Map<Long, String> roadblocks = new LinkedHashMap<Long, String>();
    int roadblockInterval;
    int roadblocksPerDay;
    final List<Carousel> carousels = new ArrayList<Carousel>();
    final List<Card> cards = new ArrayList<Card>();

    /**
     * Reads the catalog: the file named by the system property standin.catalog, else catalog.xml
     * beside this class on the class path, else stubs/com/example/backend/catalog.xml under the
     * working directory (the project root when run through Maven).
     */
    static Catalog load() throws Exception {
        String path = System.getProperty("standin.catalog");
        InputStream in = null;
        if (path == null) {
            in = Catalog.class.getResourceAsStream("catalog.xml");
            path = "stubs/com/example/backend/catalog.xml";
        }
        if (in == null) {
            in = new FileInputStream(new File(path));
        }
        try {
            return new Catalog(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
        } finally {
            in.close();
        }
    }

    private Catalog(Document doc) {
        for (Element e : children(doc.getDocumentElement(), "genre")) {
            Genre genre = new Genre();
            genre.id = number(e, "id");
            genre.name = e.getAttribute("name");
            genre.color = e.getAttribute("color");
            genres.put(genre.id, genre);
        }
        for (Element e : children(doc.getDocumentElement(), "feed")) {
            Feed feed = new Feed();
            feed.id = number(e, "id");
            feed.name = e.getAttribute("name");
            feed.author = e.getAttribute("author");
            feed.description = e.getAttribute("description");
            feed.genre = number(e, "genre");
            feed.premium = "1".equals(e.getAttribute("premium"));
            feed.promo = "1".equals(e.getAttribute("promo"));
            feed.ad = "1".equals(e.getAttribute("ad"));
            feed.user = e.getAttribute("user");
            feed.password = e.getAttribute("password");
            for (Element x : children(e, "episode")) {
                Episode episode = new Episode();
                episode.id = number(x, "id");
                episode.feed = feed;
                episode.title = x.getAttribute("title");
                episode.description = x.getAttribute("description");
                episode.published = x.getAttribute("published");
                episode.duration = (int) number(x, "duration");
                episode.premium = "1".equals(x.getAttribute("premium"));
                feed.episodes.add(episode);
                episodes.put(episode.id, episode);
            }
            feeds.put(feed.id, feed);
        }
        for (Element e : children(doc.getDocumentElement(), "group")) {
            Group group = new Group();
            group.id = number(e, "id");
            group.name = e.getAttribute("name");
            group.color = e.getAttribute("color");
            for (Element x : children(e, "station")) {
                Station station = new Station();
                station.id = number(x, "id");
                station.group = group.id;
                station.name = x.getAttribute("name");
                station.description = x.getAttribute("description");
                station.feeds.addAll(ids(x.getAttribute("feeds")));
                group.stations.add(station);
                stations.put(station.id, station);
            }
            groups.add(group);
        }
        for (Element e : children(doc.getDocumentElement(), "alert")) {
            alerts.put(e.getAttribute("id"), ids(e.getAttribute("episodes")));
        }
        for (Element e : children(doc.getDocumentElement(), "promo")) {
            promos.put(e.getAttribute("code").toUpperCase(Locale.US), e);
        }
        for (Element e : children(doc.getDocumentElement(), "headunit")) {
            headUnits.add(e.getAttribute("name"));
        }
        for (Element e : children(doc.getDocumentElement(), "invite")) {
            invites.put((int) number(e, "id"), e);
        }
        for (Element e : children(doc.getDocumentElement(), "roadblock")) {
            roadblocks.put(number(e, "id"), e.getAttribute("title"));
        }
        for (Element e : children(doc.getDocumentElement(), "schedule")) {
            roadblockInterval = (int) number(e, "interval");
            roadblocksPerDay = (int) number(e, "perDay");
        }
        for (Element e : children(doc.getDocumentElement(), "carousel")) {
            Carousel carousel = new Carousel();
            carousel.station = number(e, "station");
            carousel.id = number(e, "id");
            carousel.height = (int) number(e, "height");
            carousel.width = (int) number(e, "width");
            carousel.page = "1".equals(e.getAttribute("page"));
            for (Element x : children(e, "slide")) {
                carousel.slides.add(new String[] { x.getAttribute("feed"), x.getAttribute("title") });
            }
            carousels.add(carousel);
        }
        for (Element e : children(doc.getDocumentElement(), "card")) {
            Card card = new Card();
            card.type = e.getAttribute("type");
            card.title = e.getAttribute("title");
            card.subtitle = e.getAttribute("subtitle");
            cards.add(card);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int n = 0; n < nodes.getLength(); n++) {
            Node node = nodes.item(n);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static long number(Element e, String name) {
        String value = e.getAttribute(name);
        return value.isEmpty() ? 0L : Long.parseLong(value);
    }

    /**
     * Ids from a list separated by commas or underscores (the app joins its list edits with "_");
     * entries that are not numbers are skipped.
     */
    static List<Long> ids(String list) {
        List<Long> ids = new ArrayList<Long>();
        if (list != null) {
            for (String item : list.split("[,_]")) {
                try {
                    ids.add(Long.parseLong(item.trim()));
                } catch (NumberFormatException ex) {
                    // not an id
                }
            }
        }
        return ids;
    }
}
