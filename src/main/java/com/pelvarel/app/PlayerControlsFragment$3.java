/*
 * An animation listener for showing the controls. At the start it hides the play view, shows the
 * loading view, calls onShowStart and sets the pause icon; at the end it calls onShowEnd. Each
 * callback is skipped when the fragment has none.
 */
package com.pelvarel.app;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class PlayerControlsFragment$3 implements AnimationListener {

    final PlayerControlsFragment fragment;

    PlayerControlsFragment$3(PlayerControlsFragment playercontrolsfragment) {
        fragment = playercontrolsfragment;
    }

    public void onAnimationEnd(Animation animation) {
        if (PlayerControlsFragment.getCallbacks(fragment) != null)
            PlayerControlsFragment.getCallbacks(fragment).onShowEnd(fragment);
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
        // 4 is View.INVISIBLE, so the play view keeps its space; 0 is View.VISIBLE.
        PlayerControlsFragment.getPlayView(fragment).setVisibility(4);
        PlayerControlsFragment.getLoadingView(fragment).setVisibility(0);

        if (PlayerControlsFragment.getCallbacks(fragment) != null)
            PlayerControlsFragment.getCallbacks(fragment).onShowStart(fragment);
        PlayerControlsFragment.getPlayPauseButton(fragment).setImageResource(R.drawable.ic_action_pause_dark);
    }
}
