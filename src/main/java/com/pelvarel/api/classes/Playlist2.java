/*
 * Holds an ordered, typed list of playlist entries and turns episodes, podcasts, stations and
 * categories into the kind of entry the playlist type expects. The mode decides whether each
 * entry, the parent and the selection are kept as objects or as long ids built by resolveId.
 * addItem(Object) dispatches on the runtime class to a typed overload, and every insertion ends in
 * insertItem, the one place that applies the duplicate rule. The constructor sets type, mode and
 * the duplicate flag before adding anything, because each later step reads them.
 */
package com.pelvarel.api.classes;

import com.pelvarel.utils.PlaylistStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Playlist2 implements Serializable {
  private static final String TAG = Playlist2.class.getSimpleName();

  public enum PlaylistType {ITEMS, EPISODES, FEEDS, STATIONS, GROUPS}

  public enum IdMode {ITEM, ID, LID}

  private PlaylistType playlistType;
  private IdMode idMode;
  private String label;
  private List<Object> items;
  private Object selected;
  private Object parent;
  private boolean allowDuplicates;

  /**
   * Builds an empty ITEMS playlist in ITEM mode with an empty label; under ITEMS the Episode,
   * Podcast, Station and Category overloads throw, so only other objects can be added.
   */
  public Playlist2() {
    this(null, null, null, false, null, null, null);
  }

  /**
   * Copies the settings and re-adds the source items one by one into a new list, so they pass the
   * type and duplicate rules again; parent and selected go through the mode conversion again.
   */
  public Playlist2(final Playlist2 playlist) {
    this(playlist.label, playlist.playlistType, playlist.idMode, playlist.allowDuplicates, playlist.parent, playlist.selected, playlist.items);
  }

  public Playlist2(final String label, final PlaylistType playlistType, final IdMode idMode) {
    this(label, playlistType, idMode, false, null, null, null);
  }

  /**
   * Type, mode and duplicate flag must be assigned before addAllItems, since insertion and the
   * parent and selected conversion read them; a null type or mode falls back to ITEMS and ITEM.
   */
  public Playlist2(final String label, final PlaylistType playlistType, final IdMode idMode, final boolean allowDuplicates, final Object parent, final Object selected, final List<? extends Object> items) {
    this.playlistType = (playlistType != null) ? playlistType : PlaylistType.ITEMS;
    this.idMode = (idMode != null) ? idMode : IdMode.ITEM;
    this.allowDuplicates = allowDuplicates;
    this.setLabel(label);
    this.addAllItems(items);
    this.setSelected(selected);
    this.setParent(parent);
  }

  /**
   * Replaces the list outright; the length only sets the initial capacity.
   */
  private void initItems(final int length) {
    this.items = new ArrayList<Object>(length);
  }

  /**
   * The id is boxed and added like any other object, so a repeat is dropped when duplicates are
   * off; the argument is returned whether or not it was inserted.
   */
  public long addId(final long id) {
    this.addItem(Long.valueOf(id));
    return id;
  }

  public long resolveId(final IdMode mode, final Object item) {
    // Null gives 0 and Numbers pass through unchanged. LID uses episode feed ids and effective
    // podcast and station ids. Category ignores the mode, and other types fall back to hashCode.
    if ( item == null) return 0;
    if ( item instanceof Number) return Number.class.cast(item).longValue();
    // ITEM and ID modes both take the plain id here; only LID switches to the feed or effective
    // id.
    if ( item instanceof Episode) return IdMode.LID.equals(mode) ? Episode.class.cast(item).getFeedId() : Episode.class.cast(item).getId();
    if ( item instanceof Podcast) return IdMode.LID.equals(mode) ? Podcast.class.cast(item).getEffectiveId() : Podcast.class.cast(item).getPodcastId();
    if ( item instanceof Station) return IdMode.LID.equals(mode) ? Station.class.cast(item).getEffectiveId() : Station.class.cast(item).getStationId();
    if ( item instanceof Category) return Category.class.cast(item).getId();
    // Any other type gives its int hashCode widened to long, e.g. the String "ab" gives 3105.
    return item.hashCode();
  }

  public PlaylistType getPlaylistType() {
    return this.playlistType;
  }

  /**
   * Delegates ordering to PlaylistStore, then forces ITEM mode, so later adds, parent and
   * selection are stored as objects; returns this for chaining.
   */
  public Playlist2 applyOrder(final boolean ascending) {
    PlaylistStore.getInstance().populatePlaylist(this, ascending);
    this.idMode = IdMode.ITEM;
    return this;
  }

  public Object getItem(final int index) {
    return this.items.get(index);
  }

  /**
   * Replaces in place without the duplicate check that insertItem applies; the index must already
   * exist.
   */
  public Object setItem(final int index, final Object item) {
    return this.items.set(index, item);
  }

  /**
   * Null becomes the empty string, and every constructor goes through here, so getLabel never
   * returns null.
   */
  public String setLabel(final String label) {
    this.label = (label != null) ? label : "";
    return this.label;
  }

  /**
   * One id per item in list order, repeats included, resolved with the given mode rather than the
   * playlist's own.
   */
  public List<Long> resolveIds(final IdMode mode) {
    final List<Long> ids = new ArrayList<Long>(this.getItemCount());
    for ( Object item : this.getItems()) ids.add(Long.valueOf(resolveId(mode, item)));
    return ids;
  }

  /**
   * FEEDS stores the episode's feed and EPISODES the episode itself, each turned into an id unless
   * the mode is ITEM; any other type throws. In ID or LID mode the long is boxed to a Long, whose
   * value equality makes the duplicate check compare ids.
   */
  public void addItem(final int position, final Episode o) {
    Object obj = o;
    if ( obj == null) return;
    switch ( this.playlistType) {
    case FEEDS:
      insertItem(position, IdMode.ITEM.equals(this.idMode) ? Episode.class.cast(obj).getFeed() : toItemId(Episode.class.cast(obj).getFeed()));
      break;
    case EPISODES:
      insertItem(position, IdMode.ITEM.equals(this.idMode) ? obj : toItemId(obj));
      break;
    default:
      throw new RuntimeException("Incompatible playlist type = " + this.playlistType);
    }
  }

  public void addItem(final int position, final Podcast o) {
    Object obj = o;
    if ( obj == null) return;
    switch ( this.playlistType) {
    case FEEDS:
      insertItem(position, IdMode.ITEM.equals(this.idMode) ? obj : toItemId(obj));
      break;
    case EPISODES:
      // When fewer episodes are loaded than the new count, the full list comes from PlaylistStore;
      // otherwise the first newCount loaded episodes are used. Each goes in at the same position,
      // so they end up reversed: with newCount 2, episodes e1, e2, e3 and position 0, the list
      // becomes e2, e1. A new count of 0 adds nothing.
      if ( Podcast.class.cast(obj).getEpisodes().size() < Podcast.class.cast(obj).getNewCount()) {
        final List<Episode> episodes = PlaylistStore.getInstance().getEpisodes(Podcast.class.cast(obj));
        for ( Episode ep : episodes) {
          insertItem(position, IdMode.ITEM.equals(this.idMode) ? ep : toItemId(ep));
        }
      } else {
        for ( int i = 0; i < Podcast.class.cast(obj).getNewCount(); ++ i) {
          final Episode ep = Podcast.class.cast(obj).getEpisodes().get(i);
          insertItem(position, IdMode.ITEM.equals(this.idMode) ? ep : toItemId(ep));
        }
      }
      break;
    default:
      throw new RuntimeException("Incompatible playlist type = " + this.playlistType);
    }
  }

  public void addItem(final int position, final Station o) {
    final Station station = Station.class.cast(o);
    if ( station == null) return;
    switch ( this.playlistType) {
    case FEEDS:
      // Each of the station's podcasts is inserted at the same position, reversing their order,
      // while STATIONS keeps the station as one entry.
      for ( Podcast podcast : station.getPodcasts()) {
        insertItem(position, IdMode.ITEM.equals(this.idMode) ? podcast : toItemId(podcast));
      }
      break;
    case STATIONS:
      insertItem(position, IdMode.ITEM.equals(this.idMode) ? o : toItemId(o));
      break;
    default:
      throw new RuntimeException("Incompatible playlist type = " + this.playlistType);
    }
  }

  public void addItem(final int position, final Category o) {
    final Category category = Category.class.cast(o);
    if ( category == null) return;
    switch ( this.playlistType) {
    case STATIONS:
      // STATIONS expands the category into its stations, GROUPS keeps it as one entry; other types
      // throw.
      for ( Station station : category.getStations()) {
        insertItem(position, IdMode.ITEM.equals(this.idMode) ? station : toItemId(station));
      }
      break;
    case GROUPS:
      insertItem(position, IdMode.ITEM.equals(this.idMode) ? o : toItemId(o));
      break;
    default:
      throw new RuntimeException("Incompatible playlist type = " + this.playlistType);
    }
  }

  /**
   * Appends by using the current size as the position.
   */
  public void addItem(final Object o) {
    addItem(this.getItemCount(), o);
  }

  /**
   * Discards any existing items first, so this replaces rather than appends; a null list leaves
   * the playlist empty.
   */
  public void addAllItems(final List<? extends Object> list) {
    initItems((list != null) ? list.size() : 0);
    if ( list != null) {
      for ( Object obj : list) this.addItem(obj);
    }
  }

  public Object removeItem(final int index) {
    return this.items.remove(index);
  }

  protected void insertItem(final int position, final Object obj) {
    // Duplicates are found by equals through indexOf, a linear scan; the position must lie between
    // 0 and the size, or ArrayList.add throws.
    if ( this.allowDuplicates || this.items.indexOf(obj) < 0) {
      this.items.add(position, obj);
    }
  }

  public Object setParent(final Object parent) {
    // Outside ITEM mode the parent is kept as a boxed id, and a null parent becomes 0 rather than
    // null.
    this.parent = (IdMode.ITEM.equals(this.idMode)) ? parent : toItemId(parent);
    return this.parent;
  }

  public String getLabel() {
    return this.label;
  }

  /**
   * Dispatching on the runtime class lets objects passed as Object still get the type rules;
   * anything else, Long ids included, is inserted directly, converted unless the mode is ITEM.
   */
  public void addItem(final int position, final Object item) {
    if ( item instanceof Episode) {
      addItem(position, Episode.class.cast(item));
    } else if ( item instanceof Podcast) {
      addItem(position, Podcast.class.cast(item));
    } else if ( item instanceof Station) {
      addItem(position, Station.class.cast(item));
    } else if ( item instanceof Category) {
      addItem(position, Category.class.cast(item));
    } else {
      insertItem(position, IdMode.ITEM.equals(this.idMode) ? item : toItemId(item));
    }
  }

  public int getItemCount() {
    return this.items.size();
  }

  public Object setSelected(final Object object) {
    // Same conversion as setParent; getSelectedId later reads a stored id back unchanged because
    // resolveId passes Numbers through.
    this.selected = (IdMode.ITEM.equals(this.idMode)) ? object : toItemId(object);
    return this.selected;
  }

  /**
   * Returns the live backing list, so changes made through it skip the duplicate check.
   */
  public List<? extends Object> getItems() {
    return this.items;
  }

  /**
   * Uses the playlist's own mode, so in ITEM mode episodes, podcasts and stations yield their
   * plain ids.
   */
  public List<Long> getIds() {
    return resolveIds(this.idMode);
  }

  public Object getParent() {
    return this.parent;
  }

  public long toItemId(final Object obj) {
    return resolveId(this.idMode, obj);
  }

  /**
   * In ITEM mode the stored object is resolved now; otherwise it is already an id and comes back
   * as is.
   */
  public long getParentId() {
    return toItemId(getParent());
  }

  public Object getSelected() {
    return this.selected;
  }

  public long getSelectedId() {
    return toItemId(getSelected());
  }

  public IdMode getIdMode() {
    return idMode;
  }

  @Override
  public String toString() {
    // Example output: {Playlist2 FEEDS.LID : parent id = 0 : selected id = 0 : size = 3 : name =
    // }.
    final StringBuilder sb = new StringBuilder("{");
    sb.append(getClass().getSimpleName());
    sb.append(' ').append(getPlaylistType()).append('.').append(getIdMode());
    sb.append(" : parent id = ").append(getParentId());
    sb.append(" : selected id = ").append(getSelectedId());
    sb.append(" : size = ").append(getItemCount());
    sb.append(" : name = ").append(getLabel());
    sb.append('}');
    return sb.toString();
  }
}
