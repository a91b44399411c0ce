/*
 * Pull-to-refresh listener that answers a swipe by asking its fragment to fetch episodes again.
 */
package com.pelvarel.app;

import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;

class EpisodeListFragment2$10 implements OnRefreshListener {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$10(EpisodeListFragment2 fragment) {
      this.fragment = fragment;
   }

   public void onRefresh() {
      this.fragment.fetchEpisodes();
   }
}
