/*
 * An animation listener that, when the animation ends, clears the activity's animating flag,
 * stretches the player fragment container between the toolbar and the controls, and collapses the
 * activity if it is not collapsed yet.
 */
package com.pelvarel.app;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

class PlayerActivity$3 implements AnimationListener {

    final PlayerActivity activity;

    PlayerActivity$3(PlayerActivity playeractivity) {
        activity = playeractivity;
    }

    public void onAnimationEnd(Animation animation) {
        activity.animating = false;

        // -1 is MATCH_PARENT and the height is 0. Rule 2 (ABOVE controls) and rule 3 (BELOW
        // toolbar) then set its vertical extent.
        RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(-1, 0);
        FrameLayout localFrameLayout = FrameLayout.class.cast(activity.findViewById(R.id.playerFragContainer));
        localLayoutParams.addRule(2, R.id.controls);
        localLayoutParams.addRule(3, R.id.toolbar);
        localFrameLayout.setLayoutParams(localLayoutParams);

        if (!activity.isCollapsed())
            activity.collapse();
        return;
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
