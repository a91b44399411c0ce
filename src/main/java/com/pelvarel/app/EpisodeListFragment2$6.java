/*
 * Click handler for the Listen Later action button. It chooses the offline or online menu resource
 * from the session state and stores a new popup on the fragment. The popup's items play the
 * playlist, open the reorder editor, clear the list or open offline settings. Play and reorder
 * show a long toast instead of acting when the fragment's episode list is empty.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

class EpisodeListFragment2$6 implements OnClickListener {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$6(EpisodeListFragment2 fragment) {
      this.fragment = fragment;
   }

   /**
    * Launches ListenLaterPlaylistEditingActivity with the station name, stationId 13 and listId 0.
    * These are the same extra keys that ListenLaterPlaylistFragment reads from its arguments to
    * load and save the list.
    */
   private void openEditor() {
      Intent intent = (new Intent(this.fragment.activity, ListenLaterPlaylistEditingActivity.class)).setFlags(268435456);
      intent.putExtra("stationName", "Listen Later");
      intent.putExtra("stationId", 13L);
      intent.putExtra("listId", 0L);
      this.fragment.activity.startActivity(intent);
   }

   public void onClick(View view) {
      int menuRes;
      // Offline mode gets its own menu resource, so the items on offer differ between online and
      // offline.
      if(EpisodeListFragment2.session(this.fragment).isOfflineMode()) {
         menuRes = R.menu.listen_later_offline_menu;
      } else {
         menuRes = R.menu.listen_later_menu;
      }

      this.fragment.clearSelection();
      // Each click replaces the fragment's action menu, and the item listener reads that field
      // rather than a local copy.
      EpisodeListFragment2.setActionMenu(this.fragment, new PopupMenu(this.fragment.getActivity(), view, 3));
      EpisodeListFragment2.actionMenu(this.fragment).inflate(menuRes);
      EpisodeListFragment2.actionMenu(this.fragment).setOnMenuItemClickListener(new OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            // If the fragment's action menu reference is null, every item becomes a no-op that
            // still reports handled.
            if(EpisodeListFragment2.actionMenu(EpisodeListFragment2$6.this.fragment) == null) {
               return true;
            } else {
               switch(item.getItemId()) {
               case R.id.menu_play_playlist:
                  // Both the play and reorder cases check the fragment's episode list rather than
                  // the adapter.
                  if(EpisodeListFragment2.episodes(EpisodeListFragment2$6.this.fragment).isEmpty()) {
                     Toast.makeText(EpisodeListFragment2$6.this.fragment.activity, R.string.empty_playlist_no_play, 1).show();
                  } else {
                     EpisodeListFragment2$6.this.fragment.playEpisode(0L);
                  }

                  return true;
               case R.id.menu_reorder_playlist:
                  if(EpisodeListFragment2.episodes(EpisodeListFragment2$6.this.fragment).isEmpty()) {
                     Toast.makeText(EpisodeListFragment2$6.this.fragment.activity, R.string.empty_playlist_no_edit, 1).show();
                  } else {
                     EpisodeListFragment2$6.this.openEditor();
                  }

                  return true;
               case R.id.menu_clear_playlist:
                  // Clearing is left to the fragment; the confirmation handler in
                  // EpisodeListFragment2$7 is what empties Listen Later and reloads the list.
                  EpisodeListFragment2.clearAll(EpisodeListFragment2$6.this.fragment);
                  return true;
               case R.id.menu_offline_settings:
                  EpisodeListFragment2$6.this.fragment.activity.startActivity(new Intent(EpisodeListFragment2$6.this.fragment.activity, OfflineSettings.class));
                  return true;
               default:
                  // Ids not listed return false, which leaves the item unhandled.
                  return false;
               }
            }
         }
      });
      EpisodeListFragment2.actionMenu(this.fragment).show();
   }
}
