/*
 * Like the plain footer listener, it sets the footer-animating flag on start and clears it on end.
 * On end it also hides the footer view (8 is View.GONE) and sets footerShown to false, so it
 * serves a footer-hiding animation.
 */
package com.pelvarel.app;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class ItemActionListener$5 implements AnimationListener {
   final ItemActionListener owner;

   ItemActionListener$5(ItemActionListener owner) {
      this.owner = owner;
   }

   public void onAnimationEnd(Animation animation) {
      ItemActionListener.setFooterAnimating(this.owner, false);
      ItemActionListener.getFooterView(this.owner).setVisibility(8);
      this.owner.footerShown = false;
   }

   public void onAnimationRepeat(Animation animation) {
   }

   public void onAnimationStart(Animation animation) {
      ItemActionListener.setFooterAnimating(this.owner, true);
   }
}
