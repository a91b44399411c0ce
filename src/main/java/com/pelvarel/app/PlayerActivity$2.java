/*
 * A global layout listener that waits until the playlist, add-to-favorites and thumbs-up views all
 * exist, returning early and staying registered until then. Once they exist, it stores the
 * window's visible frame and passes each view to positionView under its rect key in a Bundle, then
 * removes itself from the observer. Unless an overlay is already showing, it then opens
 * PlayerOverlayActivity with that Bundle through OverlayActivity.showOverlay with code 4. Any
 * exception is logged.
 */
package com.pelvarel.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pelvarel.utils.StitcherLogger;

class PlayerActivity$2 implements android.view.ViewTreeObserver.OnGlobalLayoutListener {

    final PlayerActivity activity;
    final ViewTreeObserver observer;

    PlayerActivity$2(PlayerActivity playeractivity, ViewTreeObserver viewtreeobserver) {
        activity = playeractivity;
        observer = viewtreeobserver;
    }

    @SuppressLint("NewApi")
    public void onGlobalLayout() {
        Bundle bundle;
        try {
            View playlistIcon = activity.findViewById(R.id.action_playlists);
            View addToFavorites = activity.findViewById(R.id.add_to_favorites);
            View thumbsUp = activity.findViewById(R.id.thumbs_up);

            if (playlistIcon == null || addToFavorites == null) {
                return;
            }

            if (thumbsUp == null) {
                return;
            }

            bundle = new Bundle();
            // The frame is written into the activity's shared Rect and then flattened to text
            // under playerDisplayRect.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(PlayerActivity.getDisplayRect(activity));
            bundle.putString("playerDisplayRect", PlayerActivity.getDisplayRect(activity).flattenToString());

            // An ActionMenuItemView is positioned directly. If the playlist item is a container,
            // its first child is used instead, and an empty container adds no rectPlaylistIcon.
            if (playlistIcon instanceof ActionMenuItemView) {
                PlayerActivity.positionView(activity, playlistIcon, "rectPlaylistIcon", bundle);
            }
            else if (playlistIcon instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) playlistIcon;
                if (vg.getChildCount() > 0) {
                    View child = vg.getChildAt(0);
                    PlayerActivity.positionView(activity, child, "rectPlaylistIcon", bundle);
                }
            }
            PlayerActivity.positionView(activity, thumbsUp, "rectThumbsUp", bundle);
            PlayerActivity.positionView(activity, addToFavorites, "rectAddFav", bundle);

            // The listener is removed only from a live observer, because a dead one throws.
            if (observer.isAlive()) {
                try {
                    observer.removeOnGlobalLayoutListener(this);
                } catch (NoSuchMethodError e) {
                    // older platforms only offer the deprecated variant
                    observer.removeGlobalOnLayoutListener(this);
                }
            }

            // The listener is already removed at this point, so a showing overlay ends the work
            // for good instead of putting it off.
            if (PlayerActivity.isOverlayShowing(activity)) {
                return;
            }

            // The value that showOverlay returns is stored on the activity.
            PlayerActivity.setOverlayRequest(activity, OverlayActivity.showOverlay(activity, new Intent(activity, PlayerOverlayActivity.class).putExtras(bundle), 4));
        } catch (Exception e) {
            StitcherLogger.e(PlayerActivity.getLogTag(), e);
        }
    }
}
