/*
 * Drag-to-reorder editor for a Listen Later list, chosen by the stationId and listId arguments.
 * onStart registers a receiver and asks LoaderService to load the station. When a matching
 * STATION_LOADED arrives, setUpDragList wires up dragging, fills the adapter from EpisodeStore and
 * shows the save button. Reorders and removals change only the adapter and removedIds until
 * saveList writes them to ListenLaterUtils and EpisodeStore and posts the new order to
 * PostService.
 */
package com.pelvarel.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.dc;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PostService;
import com.pelvarel.utils.EpisodeStore;
import com.pelvarel.utils.ListenLaterUtils;
import com.pelvarel.utils.SortUtils;

import java.util.ArrayList;
import java.util.List;

public class ListenLaterPlaylistFragment extends ListFragment {
   private static final String TAG = ListenLaterPlaylistFragment.class.getSimpleName();
   /**
    * Set in onAttach. The cast fails with ClassCastException under any other host activity; the
    * field is used to launch the adapter and to finish the activity after saving.
    */
   private ListenLaterPlaylistEditingActivity activity;
   private EpisodeStore episodeStore;
   /**
    * Read from the arguments in onCreate. Used both to filter STATION_LOADED broadcasts and as an
    * extra in the saved-list post.
    */
   private long listId;
   /**
    * Ids of episodes removed through a row's remove control since the list was last filled. They
    * are applied by ListenLaterUtils.removeAll on save and cleared each time setUpDragList runs.
    */
   private final List<Long> removedIds = new ArrayList();
   /**
    * Reacts only to STATION_LOADED, and only when both the stationId and listId extras match this
    * fragment's ids. Missing extras read as 0 and match only a fragment whose ids are also 0.
    */
   private StitcherBroadcastReceiver stationLoadedReceiver = new StitcherBroadcastReceiver("StationLoadedReceiver") {
      public void onReceive(String action, Intent intent) {
         int event = -1;
         switch(action) {
         case "STATION_LOADED":
            event = 0;
            break;
         default:
            break;
         }

         switch(event) {
         case 0:
            long loadedStationId = intent.getLongExtra("stationId", 0L);
            long loadedListId = intent.getLongExtra("listId", 0L);
            if(ListenLaterPlaylistFragment.this.stationId == loadedStationId && ListenLaterPlaylistFragment.this.listId == loadedListId) {
               ListenLaterPlaylistFragment.this.setUpDragList();
               return;
            }
            break;
         default:
            break;
         }
      }

      public void registerLocalReceiver() {
         IntentFilter filter = new IntentFilter();
         filter.addAction("STATION_LOADED");
         this.registerLocalReceiver(filter);
      }
   };
   /**
    * Read from the arguments in onCreate alongside listId.
    */
   private long stationId;

   /**
    * Drags start only from the row's drag handle. Sorting is enabled and the controller's own
    * removal is disabled, so rows leave the list only through the adapter's click listener.
    */
   private DragSortController createDragController(DragSortListView listView) {
      DragSortController controller = new DragSortController(listView);
      controller.setDragHandleId(R.id.drag_handle);
      controller.setRemoveEnabled(false);
      controller.setSortEnabled(true);
      controller.setDragInitMode(0);
      return controller;
   }

   /**
    * Attaches the caller's bundle, which should carry the stationId and listId longs. Keys that
    * are absent read as 0 in onCreate.
    */
   public static ListenLaterPlaylistFragment newInstance(Bundle args) {
      ListenLaterPlaylistFragment fragment = new ListenLaterPlaylistFragment();
      fragment.setArguments(args);
      return fragment;
   }

   /**
    * Returns null if called before onCreate installs the adapter.
    */
   public dc getAdapter() {
      return dc.class.cast(super.getListAdapter());
   }

   /**
    * Runs on each matching STATION_LOADED, so it can run more than once. Each run clears
    * removedIds and refills the adapter from EpisodeStore, which discards any unsaved removals and
    * reordering.
    */
   public void setUpDragList() {
      DragSortListView listView = DragSortListView.class.cast(this.getListView());
      listView.setOnTouchListener(this.createDragController(listView));
      listView.setDragEnabled(true);
      listView.setDropListener(new DropListener() {
         public void drop(int from, int to) {
            // A row dropped where it started is ignored. Otherwise the episode is removed and then
            // inserted at the target index: dragging A from 0 to 2 in [A, B, C] gives [B, C, A].
            if(from != to) {
               dc adapter = ListenLaterPlaylistFragment.this.getAdapter();
               if(adapter != null && !adapter.isEmpty()) {
                  Episode episode = (Episode)adapter.getItem(from);
                  adapter.remove(episode);
                  adapter.insert(episode, to);
               }
            }
         }
      });
      this.removedIds.clear();
      this.getAdapter().clear();
      this.getAdapter().addAll(this.episodeStore.getEpisodes(true));
      View saveButton = this.getView().findViewById(R.id.playlist_save_button);
      // The save button is made visible once the list is filled. Pressing it saves and then
      // finishes the editing activity.
      saveButton.setVisibility(0);
      saveButton.setOnClickListener(new OnClickListener() {
         public void onClick(View view) {
            ListenLaterPlaylistFragment.this.saveList();
            ListenLaterPlaylistFragment.this.activity.finish();
         }
      });
      // Hides the loading view now that the adapter holds the loaded episodes.
      this.getView().findViewById(R.id.playlist_loading).setVisibility(8);
   }

   /**
    * Copies the adapter's current order and applies the pending removals to Listen Later. It then
    * stores the order in EpisodeStore, posts it to PostService and confirms with a long toast.
    */
   public void saveList() {
      dc adapter = this.getAdapter();
      int count = adapter.getCount();
      ArrayList episodes = new ArrayList(count);

      int i;
      for(i = 0; i < count; ++i) {
         episodes.add(adapter.getItem(i));
      }

      // Removals are applied before the new order is stored in EpisodeStore.
      ListenLaterUtils.removeAll(this.removedIds);
      this.episodeStore.setEpisodes(episodes);
      // The new order is posted as episode ids joined by "_", or "empty"
      StringBuilder builder = new StringBuilder();
      String first;
      if(count > 0) {
         first = String.valueOf(((Episode)episodes.get(0)).getId());
      } else {
         first = "empty";
      }

      // For ids 5, 9 and 12 the string is 5_9_12, and a single episode gives just its id. With no
      // episodes the loop below never runs, so only empty is sent.
      StringBuilder ids = builder.append(first);

      for(i = 1; i < count; ++i) {
         ids.append("_").append(((Episode)episodes.get(i)).getId());
      }

      String episodeList = ids.toString();
      Intent intent = new Intent(StitcherApp.getInstance(), PostService.class);
      intent.setAction("LISTEN_LATER_EDITED");
      intent.putExtra("stationId", this.stationId);
      intent.putExtra("listId", this.listId);
      intent.putExtra("episodeList", episodeList);
      StitcherApp.sendToService(intent);
      // The sort order for this station and list goes back to DEFAULT after the manual order is
      // saved, so an earlier chosen sort no longer applies.
      this.episodeStore.setSortOrder(this.stationId, this.listId, SortUtils.Sort.DEFAULT);
      Toast.makeText(this.getActivity(), R.string.playlist_saved, 1).show();
   }

   /**
    * Overridden so that callers get the same cast adapter as getAdapter.
    */
   public ListAdapter getListAdapter() {
      return this.getAdapter();
   }

   /**
    * onAttach runs before onCreate, so the activity is available when onCreate builds the adapter.
    */
   public void onAttach(Context context) {
      super.onAttach(context);
      this.activity = ListenLaterPlaylistEditingActivity.class.cast(this.getActivity());
      this.episodeStore = EpisodeStore.getInstance();
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.stationId = this.getArguments().getLong("stationId", 0L);
      this.listId = this.getArguments().getLong("listId", 0L);
      // The adapter starts with an empty list, and rows arrive in setUpDragList. The row listener
      // acts only when the clicked view's tag is an Episode: it records the episode's id for
      // saveList and removes the row from the adapter.
      this.setListAdapter(new dc(this.activity, new ArrayList(), new OnClickListener() {
         public void onClick(View view) {
            if(view.getTag() instanceof Episode) {
               Episode episode = Episode.class.cast(view.getTag());
               ListenLaterPlaylistFragment.this.removedIds.add(Long.valueOf(episode.getId()));
               ListenLaterPlaylistFragment.this.getAdapter().remove(episode);
            }

         }
      }));
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.playlist_edit_fragment, container, false);
   }

   public void onStart() {
      super.onStart();
      // The receiver is registered before the load request, so a STATION_LOADED broadcast that
      // follows the request can be caught.
      this.stationLoadedReceiver.registerLocalReceiver();
      // Asks LoaderService to load the station for this station and list ids.
      LoaderService.ProtocolLoader.loadStation(this.stationId, this.listId, 0L, false, null, true, false, false);
   }

   public void onStop() {
      // Unregistered before super.onStop, pairing with the registration in onStart. Loads that
      // finish while the fragment is stopped are not received.
      this.stationLoadedReceiver.unregisterLocalReceiver();
      super.onStop();
   }
}
