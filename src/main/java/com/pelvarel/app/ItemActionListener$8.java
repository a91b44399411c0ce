/*
 * Pre-draw hook that re-measures the owner's header before every frame; returning true lets the
 * frame draw.
 */
package com.pelvarel.app;

import android.view.ViewTreeObserver.OnPreDrawListener;

class ItemActionListener$8 implements OnPreDrawListener {
   final ItemActionListener owner;

   ItemActionListener$8(ItemActionListener owner) {
      this.owner = owner;
   }

   public boolean onPreDraw() {
      ItemActionListener.measureHeader(this.owner);
      return true;
   }
}
