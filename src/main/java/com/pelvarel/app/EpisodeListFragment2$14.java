/*
 * Click handler that passes the clicked view to the fragment so the options menu is anchored to
 * it.
 */
package com.pelvarel.app;

import android.view.View;
import android.view.View.OnClickListener;

class EpisodeListFragment2$14 implements OnClickListener {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$14(EpisodeListFragment2 fragment) {
      this.fragment = fragment;
   }

   public void onClick(View view) {
      this.fragment.showOptionsMenu(view);
   }
}
