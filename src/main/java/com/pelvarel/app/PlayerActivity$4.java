/*
 * An animation listener that, when the animation ends, clears the animating flag and sets progress
 * to 0. If a collapse was requested in the meantime, it clears that request and applies the
 * collapse.
 */
package com.pelvarel.app;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class PlayerActivity$4 implements AnimationListener {

    final PlayerActivity activity;

    PlayerActivity$4(PlayerActivity playeractivity) {
        activity = playeractivity;
    }

    public void onAnimationEnd(Animation animation) {
        activity.animating = false;
        activity.setProgress(0L);
        // The pending flag is cleared before applyCollapse, so each request leads to one collapse.
        if (PlayerActivity.isPendingCollapse(activity)) {
            PlayerActivity.setPendingCollapse(activity, false);
            PlayerActivity.applyCollapse(activity);
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
