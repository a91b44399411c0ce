/*
 * Lets the user reorder and remove the podcasts of one station list and save the result. onAttach
 * takes the host activity and the store, and onCreate reads stationId and listId and installs an
 * empty adapter. A matching STATION_LOADED broadcast runs setupList, which wires drag sorting,
 * fills the adapter from the store and shows the save button. Removals collect in removedIds until
 * savePlaylist writes the new order to the store and posts it to PostService.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.dl;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.SortOptions;

import java.util.ArrayList;
import java.util.List;

public class StationPlaylistEditFragment
  extends ListFragment
{
  private static final String TAG = StationPlaylistEditFragment.class.getSimpleName();
  private StationPlaylistEditingActivity activity;
  private long listId;
  /**
   * Ids of podcasts removed with a row's remove click since the list was last filled. savePlaylist
   * removes them from the store before it saves the remaining order.
   */
  private final List<Long> removedIds = new ArrayList();
  private PlaylistStore stationStore;
  private long stationId;
  /**
   * Registered in onStart and unregistered in onStop. Only a broadcast whose stationId and listId
   * extras both equal this fragment's ids, with absent extras read as 0, rebuilds the list.
   */
  private final StitcherBroadcastReceiver stationLoadedReceiver = new StitcherBroadcastReceiver("StationLoadedReceiver")
  {
    public void onReceive(String paramAnonymousString, Intent paramAnonymousIntent)
    {
      switch (paramAnonymousString)
      {
      case "STATION_LOADED": 
        long l1 = paramAnonymousIntent.getLongExtra("stationId", 0L);
        long l2 = paramAnonymousIntent.getLongExtra("listId", 0L);
        if ((StationPlaylistEditFragment.this.stationId == l1) && (StationPlaylistEditFragment.this.listId == l2)) {
          StationPlaylistEditFragment.this.setupList();
        }
        break;
      default: 
        break;
      }
    }
    
    public void registerLocalReceiver()
    {
      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("STATION_LOADED");
      registerLocalReceiver(localIntentFilter);
    }
  };
  
  private DragSortController createDragController(DragSortListView paramDragSortListView)
  {
    // Sorting is on but drag-to-remove is off, so rows leave the list only through the remove
    // click, and drags start from the drag_handle view.
    DragSortController localDragSortController = new DragSortController(paramDragSortListView);
    localDragSortController.setDragHandleId(R.id.drag_handle);
    localDragSortController.setRemoveEnabled(false);
    localDragSortController.setSortEnabled(true);
    localDragSortController.setDragInitMode(0);
    return localDragSortController;
  }
  
  public static StationPlaylistEditFragment newInstance(Bundle paramBundle)
  {
    StationPlaylistEditFragment localStationPlaylistEditFragment = new StationPlaylistEditFragment();
    localStationPlaylistEditFragment.setArguments(paramBundle);
    return localStationPlaylistEditFragment;
  }
  
  public dl getPlaylistAdapter()
  {
    // Class.cast throws ClassCastException if the set adapter is not a dl, and a null adapter
    // comes back as null.
    return dl.class.cast(super.getListAdapter());
  }
  
  public void setupList()
  {
    DragSortListView localDragSortListView = DragSortListView.class.cast(getListView());
    // The drag controller is installed as the list's touch listener so touches reach it.
    localDragSortListView.setOnTouchListener(createDragController(localDragSortListView));
    localDragSortListView.setDragEnabled(true);
    localDragSortListView.setDropListener(new DragSortListView.DropListener()
    {
      public void drop(int paramAnonymousInt1, int paramAnonymousInt2)
      {
        // A row dropped back where it started needs no change, so the remove and insert are
        // skipped.
        if (paramAnonymousInt1 == paramAnonymousInt2) {
          return;
        }
        dl localdl = StationPlaylistEditFragment.this.getPlaylistAdapter();
        if ((localdl == null) || (localdl.isEmpty())) {
          return;
        }
        Podcast localPodcast = (Podcast)localdl.getItem(paramAnonymousInt1);
        localdl.remove(localPodcast);
        localdl.insert(localPodcast, paramAnonymousInt2);
      }
    });
    // Clearing removedIds and refilling from the store means any later matching broadcast drops
    // unsaved removals and reorders.
    this.removedIds.clear();
    getPlaylistAdapter().clear();
    getPlaylistAdapter().addAll(this.stationStore.getPodcasts(this.stationId, this.listId, true));
    // 0 here is View.VISIBLE and 8 below is View.GONE, so the save button appears and the loading
    // view hides only once the list is filled.
    View localView = getView().findViewById(R.id.playlist_save_button);
    localView.setVisibility(0);
    localView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        StationPlaylistEditFragment.this.savePlaylist();
        // savePlaylist runs to completion before the activity is finished.
        StationPlaylistEditFragment.this.activity.finish();
      }
    });
    getView().findViewById(R.id.playlist_loading).setVisibility(8);
  }
  
  public void savePlaylist()
  {
    dl localdl = getPlaylistAdapter();
    int i = localdl.getCount();
    ArrayList localArrayList = new ArrayList(i);
    // Items are copied in adapter order, so their position in localArrayList is the new playlist
    // order.
    for (int j = 0; j < i; j++) {
      localArrayList.add((Podcast)localdl.getItem(j));
    }
    // Removed ids are deleted first, then the remaining podcasts are saved in their new order.
    this.stationStore.removePodcasts(this.stationId, this.listId, this.removedIds);
    this.stationStore.savePodcasts(this.stationId, this.listId, localArrayList);
    // podcast ids joined with "_", or "empty" for an empty list
    StringBuilder localStringBuilder1 = new StringBuilder();
    Object localObject;
    if (i <= 0) {
      localObject = "empty";
    } else {
      localObject = Long.valueOf(((Podcast)localArrayList.get(0)).getPodcastId());
    }
    StringBuilder localStringBuilder2 = localStringBuilder1.append(localObject);
    // For ids 12, 7 and 30, the first is appended before the loop and the loop adds _7 and then
    // _30, giving 12_7_30. append returns the same builder, so localStringBuilder1 holds the whole
    // string.
    for (int k = 1; k < i; k++) {
      localStringBuilder2.append("_").append(((Podcast)localArrayList.get(k)).getPodcastId());
    }
    // The edit also goes to PostService as a FAVORITE_EDITED action carrying the station id, the
    // list id and the joined id string.
    Intent localIntent = new Intent(StitcherApp.getAppContext(), PostService.class);
    localIntent.setAction("FAVORITE_EDITED");
    localIntent.putExtra("stationId", this.stationId);
    localIntent.putExtra("listId", this.listId);
    localIntent.putExtra("feedList", localStringBuilder1.toString());
    StitcherApp.launchService(localIntent);
    // After saving, the list's sort order is reset to DEFAULT and the list with the fixed ids 1
    // and 0 is invalidated.
    this.stationStore.setSortOrder(this.stationId, this.listId, SortOptions.SortOrder.DEFAULT);
    this.stationStore.invalidateList(1L, 0L);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(getActivity(), R.string.playlist_saved, 1).show();
  }
  
  public ListAdapter getListAdapter()
  {
    // Overridden so getListAdapter returns the same cast adapter as getPlaylistAdapter.
    return getPlaylistAdapter();
  }
  
  public void onAttach(Context paramContext)
  {
    super.onAttach(paramContext);
    // Throws ClassCastException if the hosting activity is not a StationPlaylistEditingActivity.
    this.activity = (StationPlaylistEditingActivity.class.cast(getActivity()));
    this.stationStore = PlaylistStore.getInstance();
  }
  
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Missing keys default both ids to 0, but getArguments() must not be null, so the fragment
    // needs a non-null bundle from newInstance.
    this.stationId = getArguments().getLong("stationId", 0L);
    this.listId = getArguments().getLong("listId", 0L);
    // The adapter starts empty and stays empty until setupList fills it, and its click listener
    // handles row removal.
    setListAdapter(new dl(this.activity, new ArrayList(), new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        // Views whose tag is not a Podcast are ignored. The id is recorded before the row is
        // removed so that savePlaylist can delete it from the store.
        if ((paramAnonymousView.getTag() instanceof Podcast))
        {
          Podcast localPodcast = Podcast.class.cast(paramAnonymousView.getTag());
          StationPlaylistEditFragment.this.removedIds.add(Long.valueOf(localPodcast.getPodcastId()));
          StationPlaylistEditFragment.this.getPlaylistAdapter().remove(localPodcast);
        }
      }
    }));
  }
  
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    return paramLayoutInflater.inflate(R.layout.playlist_edit_fragment, paramViewGroup, false);
  }
  
  public void onStart()
  {
    super.onStart();
    this.stationLoadedReceiver.registerLocalReceiver();
    // The load starts only after the receiver is registered, so its STATION_LOADED reply cannot
    // arrive before anything listens.
    LoaderService.ProtocolLoader.loadStation(this.stationId, this.listId, 0L, false, null, true, false, false);
  }
  
  public void onStop()
  {
    // Unregistering before super.onStop keeps setupList from running on a stopped fragment.
    this.stationLoadedReceiver.unregisterLocalReceiver();
    super.onStop();
  }
}
