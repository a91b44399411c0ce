/*
 * Item handler for one episode's popup menu; it keeps the episode the menu was built for. Once the
 * fragment's episode menu reference is null it does nothing. In offline mode with no local file it
 * sends the user to sign in. Otherwise it plays the episode, changes its heard status, opens its
 * details or removes it from Listen Later.
 */
package com.pelvarel.app;

import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.view.MenuItem;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.ListenLaterUtils;

class EpisodeListFragment2$15 implements OnMenuItemClickListener {
   final Episode episode;
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$15(EpisodeListFragment2 fragment, Episode episode) {
      this.fragment = fragment;
      this.episode = episode;
   }

   public boolean onMenuItemClick(MenuItem item) {
      if(EpisodeListFragment2.episodeMenu(this.fragment) == null) {
         return true;
      } else {
         if(EpisodeListFragment2.session(this.fragment).isOfflineMode() && !this.episode.hasLocalFile()) {
            this.fragment.activity.promptSignIn();
         } else {
            switch(item.getItemId()) {
            case R.id.menu_episode_action_play:
               // Open the player if this episode is already the current one
               if(PlaybackService.getCurrentEpisode() != null && PlaybackService.getCurrentEpisodeId() == this.episode.getId()) {
                  Section.launch(this.fragment.activity);
               } else {
                  this.fragment.playEpisode(this.episode.getId());
               }

               return true;
            case R.id.menu_episode_action_mark_heard:
               Episode selected = this.episode;
               int status;
               // The status comes from the item's title, not its id. A title equal to the
               // mark-heard string gives 2 and any other title gives 0, so one menu id works in
               // both directions.
               if(this.fragment.activity.getString(R.string.menu_item_mark_heard).equals(item.getTitle())) {
                  status = 2;
               } else {
                  status = 0;
               }

               // Heard status is written under the same key pair 13, 0 that the sort and offline
               // handlers use.
               Episode.updateHeardStatus(13L, 0L, selected, status);
               return true;
            case R.id.menu_episode_action_details:
               this.fragment.onEpisodeSelected(this.episode);
               return true;
            case R.id.menu_listen_later_remove:
               ListenLaterUtils.remove(this.episode);
               // The list is reloaded so the removed row disappears at once.
               this.fragment.reloadList();
               return true;
            default:
               // Unknown ids return false, which leaves the item unhandled.
               return false;
            }
         }

         // Only the sign-in path reaches this line, because every case of the switch returns.
         return true;
      }
   }
}
