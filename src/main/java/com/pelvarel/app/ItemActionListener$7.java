/*
 * Scroll-to-top click: the scroll-top control is hidden first, then the owner's list view smoothly
 * scrolls back to position 0.
 */
package com.pelvarel.app;

import android.view.View;
import android.view.View.OnClickListener;

class ItemActionListener$7 implements OnClickListener {
   final ItemActionListener owner;

   ItemActionListener$7(ItemActionListener owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(View view) {
      ItemActionListener.setScrollTopVisible(this.owner, false);
      ItemActionListener.getListView(this.owner).smoothScrollToPosition(0);
   }
}
