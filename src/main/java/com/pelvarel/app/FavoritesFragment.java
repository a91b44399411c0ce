/*
 * Shows the favorite station lists in a grid, always ending with a placeholder tile that starts
 * creating a new list. loadStations fills the shared stations list from PlaylistStore, and refresh
 * pushes it into the grid's adapter. refresh runs on resume and when the receiver, registered from
 * onStart to onStop, hears load, reload or network broadcasts. Clicks on real lists go to the
 * hosting LaunchContainer, which also acts as the selection listener. A click on the placeholder
 * opens a name prompt whose result is sent to LoaderService. Grid views are looked up in
 * onActivityCreated, which must run before refresh.
 */
package com.pelvarel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.cr;
import android.support.v7.cx;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.pelvarel.api.classes.Playlist;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment
  extends Fragment
{
  private static final String TAG = FavoritesFragment.class.getSimpleName();
  private GridView gridView = null;
  private View emptyView = null;
  private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
  {
    public void onItemClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
    {
      // The click position indexes straight into stations, so the adapter has to present entries
      // in this list's order.
      try
      {
        Playlist localPlaylist = (Playlist)FavoritesFragment.this.stations.get(paramAnonymousInt);
        // the trailing placeholder entry creates a new station list
        if (localPlaylist.getListId() == -1L)
        {
          // For the placeholder tile, the host's sign-in prompt replaces the name dialog whenever
          // cr.a().c() returns true.
          if (cr.a().c())
          {
            FavoritesFragment.this.host.promptSignIn();
            return;
          }
          FavoritesFragment.this.showRenameDialog(localPlaylist);
          return;
        }
        FavoritesFragment.this.listener.onStationSelected(localPlaylist, paramAnonymousInt);
      }
      catch (Exception localException)
      {
        StitcherLogger.e(FavoritesFragment.TAG, localException);
      }
    }
  };
  /**
   * Set in onAttach by casting the activity to LaunchContainer, which throws if the activity is
   * another type. The same object is stored as listener, so LaunchContainer implements
   * OnStationSelectedListener.
   */
  private LaunchContainer host = null;
  private OnStationSelectedListener listener = null;
  /**
   * Never reassigned; loadStations clears and refills it in place, so the click handler and every
   * adapter built in refresh are given this same object.
   */
  private final List<Playlist> stations = new ArrayList();
  private StitcherBroadcastReceiver stationsReceiver = new StitcherBroadcastReceiver("StationsReceiver")
  {
    public void onReceive(String paramAnonymousString, Intent paramAnonymousIntent)
    {
      switch (paramAnonymousString)
      {
      case "FAVORITE_STATIONS_LOADED":
      case "RELOAD_FAVORITES_LIST":
        // Load and reload broadcasts refresh only when EXTRA_ERROR is absent or 0, since 0 is the
        // default read here. Any other code keeps the current grid. Network changes refresh
        // unconditionally.
        if (paramAnonymousIntent.getIntExtra("EXTRA_ERROR", 0) == 0) {
          FavoritesFragment.this.refresh();
        }
        break;
      case "NETWORK_CONNECTED":
      case "NETWORK_DISCONNECTED":
        FavoritesFragment.this.refresh();
        break;
      default:
        break;
      }
    }

    public void registerLocalReceiver()
    {
      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("FAVORITE_STATIONS_LOADED");
      localIntentFilter.addAction("RELOAD_FAVORITES_LIST");
      localIntentFilter.addAction("NETWORK_CONNECTED");
      localIntentFilter.addAction("NETWORK_DISCONNECTED");
      registerLocalReceiver(localIntentFilter);
    }
  };

  public static FavoritesFragment newInstance(Bundle paramBundle)
  {
    FavoritesFragment localFavoritesFragment = new FavoritesFragment();
    localFavoritesFragment.setArguments(paramBundle);
    return localFavoritesFragment;
  }

  /**
   * An empty name shows a toast and calls this method again with the same playlist, so the prompt
   * reappears until a name is given or the user cancels. A non-empty name is set on the playlist
   * and sent through syncFavorite.
   */
  private void showRenameDialog(final Playlist paramPlaylist)
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this.host, R.style.AppDialogTheme));
    localBuilder.setTitle(R.string.prompt_rename_playlist);
    final EditText localEditText = new EditText(this.host);
    localEditText.setHint(R.string.hint_playlist_name);
    localEditText.setSingleLine();
    localBuilder.setView(localEditText);
    localBuilder.setPositiveButton(R.string.menu_rename_playlist, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        String str = localEditText.getText().toString();
        if (TextUtils.isEmpty(str))
        {
          Toast.makeText(FavoritesFragment.this.host, R.string.msg_name_required, 1).show();
          FavoritesFragment.this.showRenameDialog(paramPlaylist);
          return;
        }
        paramPlaylist.setName(str);
        FavoritesFragment.this.syncFavorite(paramPlaylist);
        Toast.makeText(FavoritesFragment.this.host, R.string.list_renamed, 0).show();
      }
    });
    // 17039360 is android.R.string.cancel; the null listener means cancel only closes the dialog.
    localBuilder.setNegativeButton(17039360, null);
    AlertDialog localAlertDialog = localBuilder.create();
    // Mode 4 is SOFT_INPUT_STATE_VISIBLE, so the keyboard opens together with the name field.
    localAlertDialog.getWindow().setSoftInputMode(4);
    localAlertDialog.show();
  }

  private void syncFavorite(Playlist paramPlaylist)
  {
    // Only the name is sent, with 0L as the second argument. The placeholder whose name was set is
    // recreated on the next loadStations, so the name is not kept on it.
    LoaderService.ProtocolLoader.loadNewFavoriteStation(paramPlaylist.getName(), 0L);
  }

  private void loadStations()
  {
    // Rebuilt from scratch each call: stored favorites first, then the placeholder, so the list is
    // never empty and the placeholder sits at the index equal to the favorite count. Three
    // favorites give positions 0 to 2, and the placeholder is at 3.
    this.stations.clear();
    this.stations.addAll(PlaylistStore.getInstance().getFavoriteStations());
    // placeholder entry used to create a new station list
    Playlist localPlaylist = new Playlist(1L, -1L);
    localPlaylist.setName(this.host.getString(R.string.new_list));
    this.stations.add(localPlaylist);
  }

  private void showGrid()
  {
    // 0 is View.VISIBLE and 8 is View.GONE. refresh always ends here, so after any refresh the
    // empty view is hidden.
    this.gridView.setVisibility(0);
    this.emptyView.setVisibility(8);
  }

  public void refresh()
  {
    loadStations();
    // An existing cx adapter is only notified. A new one is created when the grid has none or
    // holds another type, with the grid's saved state restored around setAdapter to keep its
    // position.
    if ((this.gridView.getAdapter() instanceof cx))
    {
      (cx.class.cast(this.gridView.getAdapter())).notifyDataSetChanged();
    }
    else
    {
      // keep the grid state while a new adapter is set
      Parcelable localParcelable = this.gridView.onSaveInstanceState();
      this.gridView.setAdapter(new cx(this.host, this.stations));
      this.gridView.onRestoreInstanceState(localParcelable);
    }
    showGrid();
  }

  public void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    // gridView and emptyView must be set here before any refresh, since refresh dereferences both.
    this.gridView = (GridView.class.cast(getView().findViewById(R.id.favorites_grid)));
    this.gridView.setOnItemClickListener(this.itemClickListener);
    this.emptyView = getView().findViewById(R.id.favorites_empty);
  }

  public void onAttach(Context paramContext)
  {
    super.onAttach(paramContext);
    this.host = (LaunchContainer.class.cast(getActivity()));
    this.listener = this.host;
  }

  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    return paramLayoutInflater.inflate(R.layout.favorites_fragment, paramViewGroup, false);
  }

  public void onResume()
  {
    super.onResume();
    // Asks the activity to close an open drawer and shows stored data at once. When LoaderService
    // is running it also requests a favorites load with true, and a later FAVORITE_STATIONS_LOADED
    // broadcast refreshes again through the receiver.
    StitcherApp.sendLocalBroadcast(new Intent("CLOSE_DRAWER_IF_OPEN"));
    refresh();
    if (LoaderService.isRunning()) {
      LoaderService.ProtocolLoader.loadFavoriteStations(true);
    }
  }

  public void onStart()
  {
    super.onStart();
    // Paired with unregistration in onStop, so broadcasts refresh the grid only while the fragment
    // is started.
    this.stationsReceiver.registerLocalReceiver();
    this.host.setTitle(this.host.getString(R.string.title_favorites));
    this.host.setSelectedSection(2);
  }

  public void onStop()
  {
    this.stationsReceiver.unregisterLocalReceiver();
    super.onStop();
  }

  /**
   * Implemented by the host activity, which receives the chosen playlist and its grid position.
   */
  public static abstract interface OnStationSelectedListener
  {
    public abstract void onStationSelected(Playlist paramPlaylist, int paramInt);
  }
}
