/*
 * Click handler that asks the owner to load more items, passing true for both arguments of
 * loadMoreItems.
 */
package com.pelvarel.app;

import android.view.View;
import android.view.View.OnClickListener;

class ItemActionListener$2 implements OnClickListener {
   final ItemActionListener owner;

   ItemActionListener$2(ItemActionListener owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(View view) {
      ItemActionListener.loadMoreItems(this.owner, true, true);
   }
}
