/*
 * Click handler that builds and shows the sort popup for the fragment's list. Each click creates a
 * fresh popup and stores it on the fragment. It inflates the sort entries and ticks the one that
 * matches the order stored under the key pair 13, 0. Picking an entry saves that order through the
 * fragment's playlist store, ticks the menu again and reloads the list.
 */
package com.pelvarel.app;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.pelvarel.utils.SortUtils;
import com.pelvarel.utils.StitcherLogger;

class EpisodeListFragment2$11 implements OnClickListener {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$11(EpisodeListFragment2 fragment) {
      this.fragment = fragment;
   }

   /**
    * Maps the stored sort order to a menu item id and ticks that item. An exception from the
    * lookup, or from a null item, lands in the catch block, which logs it.
    */
   private void checkCurrentSort(PopupMenu menu) {
      try {
         menu.getMenu().findItem(SortUtils.menuItemIdFor(EpisodeListFragment2.playlistStore(this.fragment).getSortOrder(13L, 0L))).setChecked(true);
      } catch (Exception e) {
         StitcherLogger.e(EpisodeListFragment2.tag(), e);

         // No matching entry: leave every sort option unchecked
         for(int i = 0; i < menu.getMenu().size(); ++i) {
            menu.getMenu().getItem(i).setChecked(false);
         }
      }

   }

   public void onClick(View view) {
      this.fragment.clearSelection();
      // The popup replaces any earlier sort menu held by the fragment, so the item listener below
      // always reads the newest one.
      EpisodeListFragment2.setSortMenu(this.fragment, new PopupMenu(this.fragment.getActivity(), view, 3));
      EpisodeListFragment2.sortMenu(this.fragment).inflate(R.menu.sort_popup);
      EpisodeListFragment2.sortMenu(this.fragment).setOnMenuItemClickListener(new OnMenuItemClickListener() {
         public boolean onMenuItemClick(MenuItem item) {
            // If the fragment's sort menu reference has been cleared, the click is reported as
            // handled and nothing else happens.
            if(EpisodeListFragment2.sortMenu(EpisodeListFragment2$11.this.fragment) == null) {
               return true;
            } else {
               EpisodeListFragment2.playlistStore(EpisodeListFragment2$11.this.fragment).setSortOrder(13L, 0L, SortUtils.sortForMenuItem(item.getItemId()));
               // The menu is ticked again before the reload so the tick matches the order just
               // saved.
               EpisodeListFragment2$11.this.checkCurrentSort(EpisodeListFragment2.sortMenu(EpisodeListFragment2$11.this.fragment));
               EpisodeListFragment2$11.this.fragment.reloadList();
               return true;
            }
         }
      });
      this.checkCurrentSort(EpisodeListFragment2.sortMenu(this.fragment));
      EpisodeListFragment2.sortMenu(this.fragment).show();
   }
}
