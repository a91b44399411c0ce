/*
 * Pull-to-refresh callback: each refresh gesture from the SwipeRefreshLayout calls the owner's
 * refreshPage.
 */
package com.pelvarel.app;

import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;

class ItemActionListener$6 implements OnRefreshListener {
   final ItemActionListener owner;

   ItemActionListener$6(ItemActionListener owner) {
      this.owner = owner;
   }

   public void onRefresh() {
      ItemActionListener.refreshPage(this.owner);
   }
}
