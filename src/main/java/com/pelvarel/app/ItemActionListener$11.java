/*
 * Click handler that asks the owner to refresh the front page, passing true for both arguments of
 * refreshFrontPage.
 */
package com.pelvarel.app;

import android.view.View;
import android.view.View.OnClickListener;

class ItemActionListener$11 implements OnClickListener {
   final ItemActionListener owner;

   ItemActionListener$11(ItemActionListener owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(View view) {
      ItemActionListener.refreshFrontPage(this.owner, true, true);
   }
}
