/*
 * Confirmation handler that dismisses its dialog, empties Listen Later through ListenLaterUtils
 * and reloads the fragment's list so the cleared state shows.
 */
package com.pelvarel.app;

import android.content.DialogInterface;

import com.pelvarel.utils.ListenLaterUtils;

class EpisodeListFragment2$7 implements DialogInterface.OnClickListener {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$7(EpisodeListFragment2 fragment) {
      this.fragment = fragment;
   }

   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      ListenLaterUtils.clear();
      this.fragment.reloadList();
   }
}
