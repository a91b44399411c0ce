/*
 * A seek bar listener that ignores a drag while it happens and, when the touch ends, broadcasts
 * SEEK_TO locally with the bar's progress as offset.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.widget.SeekBar;

class PlayerControlsFragment$2 implements android.widget.SeekBar.OnSeekBarChangeListener {

    final PlayerControlsFragment fragment;

    PlayerControlsFragment$2(PlayerControlsFragment playercontrolsfragment) {
        fragment = playercontrolsfragment;
    }

    public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
    }

    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    public void onStopTrackingTouch(SeekBar seekbar) {
        // Only the final position is sent, so one drag gives one seek.
        int i = seekbar.getProgress();
        StitcherApp.sendLocalBroadcast((new Intent("SEEK_TO")).putExtra("offset", i));
    }
}
