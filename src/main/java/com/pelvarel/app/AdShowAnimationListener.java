/*
 * When the Section's ad-show animation ends, this calls Section.endAdAnimation and then requests
 * the next ad with a zero delay; the repeat and start callbacks do nothing.
 */
package com.pelvarel.app;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class AdShowAnimationListener implements AnimationListener {
    final Section section;

    AdShowAnimationListener(Section section) {
        this.section = section;
    }

    public final void onAnimationEnd(Animation animation) {
        Section.endAdAnimation(this.section);
        this.section.requestAdDelayed(0L);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
}
