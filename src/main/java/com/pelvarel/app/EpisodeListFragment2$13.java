/*
 * Row click handler for the episode list that opens the tapped episode. The exception is offline
 * mode with an episode that has no local file.
 */
package com.pelvarel.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.pelvarel.api.classes.Episode;

class EpisodeListFragment2$13 implements OnItemClickListener {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$13(EpisodeListFragment2 fragment) {
      this.fragment = fragment;
   }

   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The adapter item at the clicked position is cast to Episode, so every row is expected to
      // hold one.
      Episode episode = Episode.class.cast(EpisodeListFragment2.listView(this.fragment).getItemAtPosition(position));
      // When the session is offline and the episode has no local file, the activity's sign-in
      // prompt is shown instead of the episode.
      if(EpisodeListFragment2.session(this.fragment).isOfflineMode() && !episode.hasLocalFile()) {
         this.fragment.activity.promptSignIn();
      } else {
         EpisodeListFragment2.onEpisodeSelected(this.fragment, episode);
      }

   }
}
