/*
 * Touch listener that feeds every event to the owner's gesture detector and returns false, so the
 * view still gets the event.
 */
package com.pelvarel.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

class ItemActionListener$9 implements OnTouchListener {
   final ItemActionListener owner;

   ItemActionListener$9(ItemActionListener owner) {
      this.owner = owner;
   }

   public boolean onTouch(View view, MotionEvent event) {
      ItemActionListener.getGestureDetector(this.owner).onTouchEvent(event);
      return false;
   }
}
