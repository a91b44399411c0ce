/*
 * An animation listener for hiding the controls. At the start it calls onHideStart and shows the
 * play view. At the end it removes the loading view, sets the play icon and calls onHideEnd.
 */
package com.pelvarel.app;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class PlayerControlsFragment$4 implements AnimationListener {

    final PlayerControlsFragment fragment;

    PlayerControlsFragment$4(PlayerControlsFragment playercontrolsfragment) {
        fragment = playercontrolsfragment;
    }

    public void onAnimationEnd(Animation animation) {
        // 8 is View.GONE, so the loading view no longer takes up space.
        PlayerControlsFragment.getLoadingView(fragment).setVisibility(8);
        PlayerControlsFragment.getPlayPauseButton(fragment).setImageResource(R.drawable.ic_action_play_dark);
        // The null check allows a fragment with no callbacks; the view updates above still run.
        if (PlayerControlsFragment.getCallbacks(fragment) != null)
            PlayerControlsFragment.getCallbacks(fragment).onHideEnd(fragment);
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
        if (PlayerControlsFragment.getCallbacks(fragment) != null)
            PlayerControlsFragment.getCallbacks(fragment).onHideStart(fragment);
        PlayerControlsFragment.getPlayView(fragment).setVisibility(0);
    }
}
