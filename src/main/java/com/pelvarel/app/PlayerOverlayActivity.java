/*
 * Shows a full-screen overlay whose playlist and add-favourite views are moved to screen
 * rectangles passed as flattened Rect strings in the launch extras, each with a nearby container
 * and arrow view. onCreate inflates the layout and hands the extras to positionOverlays.
 * positionOverlays measures the window's visible width, places each target view through placeView,
 * and then sets margins on that target's container and arrow using the dp sizes from buttonSizePx
 * and spacingPx. A tap or a back press finishes with RESULT_OK, while a recreated instance
 * finishes with RESULT_CANCELED.
 */
package com.pelvarel.app;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvarel.utils.StitcherLogger;

public class PlayerOverlayActivity extends TrackedActivity {

    private static final String logTag = PlayerOverlayActivity.class.getSimpleName();

    /**
     * Converts density-independent pixels to pixels for the current display and truncates the
     * float result, so at a density of 3, 10 dp gives 30 px and 45 dp gives 135 px.
     */
    private int dpToPx(final int dp) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                               dp,
                                               getResources().getDisplayMetrics());
    }

    private void positionOverlays(final Bundle intentExtras) {

        if(null == intentExtras) {
            return;
        }

        final Rect visibleRect = new Rect();

        // The visible display frame is the part of the window not covered by system decorations;
        // its width is the reference for the right-hand margins computed below, e.g. left 0 and
        // right 1080 give 1080.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);

        int windowWidth =
                visibleRect.right - visibleRect.left;

        Rect rectPlaylistIcon = null;
        Rect rectAddFav = null;

        final View viewPlaylistIcon =
                findViewById(R.id.layout_overlay_playlist);

        final View viewAddFav =
                findViewById(R.id.layout_overlay_add_fav);

        // Both extras are read in Rect.flattenToString form, four integers for left, top, right
        // and bottom; a missing or empty extra leaves its Rect null, so that overlay keeps its
        // layout position.
        final String rectPlaylistIconString =
                intentExtras.getString("rectPlaylistIcon");

        final String rectAddFavString =
                intentExtras.getString("rectAddFav");

        if(!TextUtils.isEmpty(rectPlaylistIconString)) {

            try {

                rectPlaylistIcon =
                        Rect.unflattenFromString(rectPlaylistIconString);

            } catch(Exception ex) {
                StitcherLogger.e(logTag, ex);

                // fall back to the icon's current layout position, pinned near the right edge
                final RelativeLayout.LayoutParams paramsPlaylistIcon =
                        (RelativeLayout.LayoutParams)viewPlaylistIcon.getLayoutParams();

                rectPlaylistIcon =
                        new Rect(paramsPlaylistIcon.leftMargin,
                                paramsPlaylistIcon.topMargin,
                                paramsPlaylistIcon.leftMargin +
                                    paramsPlaylistIcon.width,
                                paramsPlaylistIcon.topMargin +
                                    paramsPlaylistIcon.height);

                // Only left is moved, so the icon starts 45 dp from the visible right edge; right
                // still comes from margin plus width.
                rectPlaylistIcon.left = windowWidth - dpToPx(45);

            }
        }

        if(null != rectPlaylistIcon) {

            placeView(viewPlaylistIcon, rectPlaylistIcon);

            final LinearLayout layoutPlaylist =
                    LinearLayout.class.cast(findViewById(R.id.layout_overlay_playlist_container));

            final View viewArrow =
                    findViewById(R.id.overlay_art_arrow_above);

            final RelativeLayout.LayoutParams paramsLayoutPlaylist =
                    (RelativeLayout.LayoutParams)layoutPlaylist.getLayoutParams();

            final LinearLayout.LayoutParams paramsArrow =
                    (LinearLayout.LayoutParams)viewArrow.getLayoutParams();

            // The arrow is a square of buttonSizePx on each side, and the same size is used to
            // center it below.
            paramsArrow.height = buttonSizePx();
            paramsArrow.width = buttonSizePx();

            // Puts the container's right edge one spacing to the left of the icon: window width
            // 1080, icon left 980 and spacing 18 give a right margin of 118.
            paramsLayoutPlaylist.rightMargin =
                    (windowWidth - rectPlaylistIcon.left) + spacingPx();

            // Centers the arrow vertically on the icon: top 100, bottom 160 and size 30 give (260
            // - 30) / 2 = 115, so the arrow spans 115 to 145 around the icon's middle at 130.
            paramsArrow.topMargin =
                    ((rectPlaylistIcon.bottom + rectPlaylistIcon.top) - buttonSizePx()) / 2;

            layoutPlaylist.setLayoutParams(paramsLayoutPlaylist);
            viewArrow.setLayoutParams(paramsArrow);
        }

        // Unlike the playlist rect, a bad add-favourite string has no fallback; the rect stays
        // null and that overlay is left where the layout puts it.
        if(!TextUtils.isEmpty(rectAddFavString)) {

            try {

                rectAddFav =
                        Rect.unflattenFromString(rectAddFavString);

            } catch(Exception ex) {
                StitcherLogger.e(logTag, ex);
                rectAddFav = null;
            }
        }

        if(null != rectAddFav) {

            placeView(viewAddFav, rectAddFav);

            final RelativeLayout layoutAddFav =
                    RelativeLayout.class.cast(findViewById(R.id.layout_overlay_add_fav_container));

            final RelativeLayout.LayoutParams paramsLayoutAddFav =
                    (RelativeLayout.LayoutParams)layoutAddFav.getLayoutParams();

            final View viewArrow =
                    findViewById(R.id.overlay_art_arrow_below);

            final RelativeLayout.LayoutParams paramsArrow =
                    (RelativeLayout.LayoutParams)viewArrow.getLayoutParams();

            paramsArrow.height = buttonSizePx();
            paramsArrow.width = buttonSizePx();

            // The container starts one spacing below the bottom of the target rect, e.g. bottom
            // 400 and spacing 18 give a top margin of 418.
            paramsLayoutAddFav.topMargin =
                    rectAddFav.bottom + spacingPx();

            layoutAddFav.setLayoutParams(paramsLayoutAddFav);

            // Right margin that centers the arrow horizontally under the target: left 900 and
            // right 1000 give a center of 950, so with width 1080 and size 30 the margin is 1080 -
            // 950 - 15 = 115 and the arrow spans 935 to 965.
            paramsArrow.rightMargin =
                    ((windowWidth - ((rectAddFav.left + rectAddFav.right) / 2)) -
                            (buttonSizePx() / 2));

            viewArrow.setLayoutParams(paramsArrow);

        }
    }

    /**
     * Replaces the view's layout params with fresh RelativeLayout params sized to the rect and
     * offset by its left and top. Any rules from the XML are therefore dropped, and the rect's
     * coordinates are taken relative to the parent's origin. Null arguments leave the view
     * untouched.
     */
    private void placeView(final View viewTarget, final Rect rectTarget) {

        if((null == viewTarget) || (null == rectTarget)) {
            return;
        }

        final RelativeLayout.LayoutParams viewParams =
                new RelativeLayout.LayoutParams((rectTarget.right - rectTarget.left),
                                                (rectTarget.bottom - rectTarget.top));

        viewParams.leftMargin = rectTarget.left;
        viewParams.topMargin = rectTarget.top;

        viewTarget.setLayoutParams(viewParams);
    }

    private int buttonSizePx() {

        return dpToPx(10);
    }

    private int spacingPx() {

        return dpToPx(6);
    }

    @Override
    public String getTrackingName() {

        return "SEEN_OVERLAY_PLAYER";
    }

    /** A tap anywhere on the overlay (its layout's root) closes it. */
    public void onClickDismiss(View view) {

        onBackPressed();
    }

    /**
     * Reports RESULT_OK before the default back handling, so the caller sees the same result
     * whether the overlay was tapped or dismissed with back.
     */
    @Override
    public void onBackPressed() {

        this.setResult(RESULT_OK);
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A non-null saved state means the activity is being recreated; it finishes with
        // RESULT_CANCELED instead of laying out the overlay again.
        if(null != savedInstanceState) {
            this.setResult(RESULT_CANCELED);
            this.finish();
            return;
        }

        this.setContentView(R.layout.overlay_main);

        final Bundle intentExtras =
                (null == this.getIntent()) ? (null) : (this.getIntent().getExtras());

        if(null != intentExtras) {

            // Any exception from positioning, such as layout params that don't match the cast
            // type, is logged as a breadcrumb, and the views keep whatever positions were set
            // before the failure.
            try {
                positionOverlays(intentExtras);
            } catch(Exception ex) {
                StitcherLogger.breadcrumb(logTag, ex);
            }
        }
    }
}
