/*
 * Keeps the owner's banner-animating flag in step with an Animator. It is set true on start and
 * cleared on both end and cancel, so a cancelled animation does not leave it true; repeats change
 * nothing.
 */
package com.pelvarel.app;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;

class ItemActionListener$3 implements AnimatorListener {
   final ItemActionListener owner;

   ItemActionListener$3(ItemActionListener owner) {
      this.owner = owner;
   }

   public void onAnimationCancel(Animator animator) {
      ItemActionListener.setBannerAnimating(this.owner, false);
   }

   public void onAnimationEnd(Animator animator) {
      ItemActionListener.setBannerAnimating(this.owner, false);
   }

   public void onAnimationRepeat(Animator animator) {
   }

   public void onAnimationStart(Animator animator) {
      ItemActionListener.setBannerAnimating(this.owner, true);
   }
}
