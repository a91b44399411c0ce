/*
 * Keeps the owner's footer-animating flag true from the start to the end of a view Animation.
 * AnimationListener has no cancel callback, and repeats change nothing.
 */
package com.pelvarel.app;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class ItemActionListener$4 implements AnimationListener {
   final ItemActionListener owner;

   ItemActionListener$4(ItemActionListener owner) {
      this.owner = owner;
   }

   public void onAnimationEnd(Animation animation) {
      ItemActionListener.setFooterAnimating(this.owner, false);
   }

   public void onAnimationRepeat(Animation animation) {
   }

   public void onAnimationStart(Animation animation) {
      ItemActionListener.setFooterAnimating(this.owner, true);
   }
}
