/*
 * When the Section's ad-hide animation ends, this calls Section.endAdAnimation first and then
 * hideAd, but only if isAdShowing() is false at that moment, so an ad shown again during the
 * animation is left in place.
 */
package com.pelvarel.app;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class AdHideAnimationListener implements AnimationListener {
    final Section section;

    AdHideAnimationListener(Section section) {
        this.section = section;
    }

    public final void onAnimationEnd(Animation animation) {
        Section.endAdAnimation(this.section);
        if (!this.section.isAdShowing()) {
            this.section.hideAd();
        }
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
}
