/*
 * Grid adapter that turns WizardCardItem and Podcast data into WizardTileItem rows and draws each
 * as a tile with image, title, dim layer, check mark and divider. Selection lives in each item's
 * selected flag: the shared click listener flips it, broadcasts a local intent, animates the tile
 * and reports the id to the owning WizardFragment. Because grid views are recycled, getView stores
 * a TileViewHolder in the view's tag and updates its position. It then resizes the tile from
 * PlaceholderFragment's screen width and reapplies the selected or reset look without animation.
 * Adding or clearing items does not notify the grid.
 */
package com.pelvarel.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.cr;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.Podcast;
import com.pelvarel.api.classes.WizardCard;
import com.pelvarel.api.classes.WizardCardItem;
import com.pelvarel.utils.BitmapCache;
import com.pelvarel.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class WizardTileAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<WizardTileItem> items;
    private String cardType;

    private ImageLoader imageLoader;
    private WizardFragment fragment;

    /**
     * Per-tile state: imageUrl is filled from the item's getName() and cardId from getItemId(),
     * and selected starts false.
     */
    public class WizardTileItem {
        public String imageUrl;
        public String title;

        public boolean selected;
        public long cardId;

        public WizardTileItem(WizardCardItem item) {
            this.imageUrl = item.getName();
            this.selected = false;
            this.title = item.getTitle();
            this.cardId = item.getItemId();
        }
    }

    /**
     * One listener serves all tiles; it finds the item through the holder in the clicked view's
     * tag, whose position getView refreshes on each bind.
     */
    private View.OnClickListener tileClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            TileViewHolder vh = (TileViewHolder) v.getTag();

            int position = vh.position;
            WizardTileItem item = (WizardTileItem) getItem(position);

            // The flag is flipped first, so the branch below acts on the new state; each branch
            // sends wiz_tile_selected or wiz_tile_unselected with the card id and type, animates,
            // then updates the fragment's id list.
            item.selected = !item.selected;
            if (item.selected) {
                Intent i = new Intent("wiz_tile_selected");
                i.putExtra("wiz_card_id", item.cardId);
                i.putExtra("wiz_card_type", cardType);
                StitcherApp.sendLocalBroadcast(i);

                animateSelected(v);
                fragment.addSelectedId(item.cardId);
            } else {
                Intent i = new Intent("wiz_tile_unselected");
                i.putExtra("wiz_card_id", item.cardId);
                i.putExtra("wiz_card_type", cardType);
                StitcherApp.sendLocalBroadcast(i);

                animateDeselected(v);
                fragment.removeSelectedId(item.cardId);
            }
        }
    };

    /**
     * Takes its context from the fragment's activity; cardType stays null when card is null, so
     * getCardType can return null. The ImageLoader uses BitmapCache's shared queue and cache.
     */
    public WizardTileAdapter(WizardFragment frag, WizardCard card) {
        this.context = frag.getActivity();
        this.fragment = frag;

        this.items = new ArrayList<WizardTileItem>();
        if (card != null) {
            this.cardType = card.getType();
        }

        this.imageLoader = new ImageLoader(BitmapCache.getRequestQueue(), BitmapCache.getInstance());
    }

    /**
     * Fills a holder's views for the item at position and sizes the tile: width drives both sides
     * of the image, and sizeRatio sets the title height and text size.
     */
    private void bindTile(int position, View view) {
        int width;
        TileViewHolder vh = (TileViewHolder) view.getTag();

        WizardTileDrawable tileDrawable = vh.tileDrawable;
        NetworkImageView iv = vh.imageView;

        TextView textView = vh.titleView;
        View dividerView = vh.dividerView;

        WizardTileItem item = (WizardTileItem) getItem(position);

        iv.setDefaultImageResId(R.drawable.logo_big);
        iv.setImageUrl(item.imageUrl, imageLoader);

        Spanned spanned = UrlUtils.fromHtmlString(item.title);
        textView.setText(spanned);

        int totalScreenWidth = PlaceholderFragment.getScreenWidth();
        int screenWidthBasedOn180 = 180;

        int tileHeight;
        float sizeRatio;
        if (cr.a().ae()) {
            if (cr.a().q()) {
                // scale the tiles by the screen aspect ratio
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                float ratio = (float) totalScreenWidth / screenWidthBasedOn180;
                int screenHeight = displayMetrics.heightPixels;
                int screenWidth = displayMetrics.widthPixels;

                // The width ratio against 180 is scaled by display height over width: display 1600
                // wide and 2560 tall with totalScreenWidth 1440 gives 8 × 1.6 = 12.8, so a square
                // side of (int)(84 × 12.8) = 1075.
                float ratioTileHeight = ratio * screenHeight / screenWidth;
                sizeRatio = ratioTileHeight;
                tileHeight = (int) (84 * ratioTileHeight);
                width = tileHeight;
            } else {
                // scale the tiles by the screen aspect ratio
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                float ratio = (float) totalScreenWidth / screenWidthBasedOn180;
                int screenHeight = displayMetrics.heightPixels;
                int screenWidth = displayMetrics.widthPixels;

                float ratioTileHeight = ratio * screenHeight / screenWidth;
                sizeRatio = ratioTileHeight;
                tileHeight = (int) (97 * ratioTileHeight);
                // Here width is a fixed fraction of the display width instead of the square side:
                // (int)(1600 × 0.3046875) = 487.
                width = (int) (screenWidth * 0.3046875f);
            }
        } else {
            float ratio = (float) totalScreenWidth / screenWidthBasedOn180;
            sizeRatio = ratio;
            // Square tile sized from the screen width: 1080 / 180 = 6, so width 480.
            width = tileHeight = (int) (ratio * 80);
        }

        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) tileDrawable.getLayoutParams();
        // A recycled tile keeps its params and only gets a new width; a fresh one gets AbsListView
        // params with wrap-content height.
        if (lp != null) {
            lp.width = width;
            tileDrawable.setLayoutParams(lp);
        } else {
            tileDrawable.setLayoutParams(new AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        tileDrawable.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        lp2.height = width;
        lp2.width = width;
        iv.setLayoutParams(lp2);

        int textViewHeight = (int) (sizeRatio * 27.f);
        ViewGroup.LayoutParams lp3 = textView.getLayoutParams();
        lp3.height = textViewHeight;
        textView.setLayoutParams(lp3);

        float density = context.getResources().getDisplayMetrics().density;
        int dp = (int) Math.ceil(textViewHeight / density);
        // Continuing the 1080 example: a title height of 162 px at density 3 is 54 dp, and integer
        // division sets the text size to 18.
        textView.setTextSize(dp / 3);

        int divVis;

        // The divider is shown only under the last tile, and only when cr.a().ae() is false.
        boolean isLastElement = position == getCount() - 1;
        if (isLastElement && !cr.a().ae()) {
            divVis = View.VISIBLE;
        } else {
            divVis = View.GONE;
        }
        dividerView.setVisibility(divVis);
    }

    /**
     * Animates to the selected look over 200 ms: dim layer to 0.2 alpha, check mark to 1, and the
     * tile shrunk to 0.9 about its centre. Alphas start from their current values, so a quick
     * second tap carries on smoothly, and fillAfter keeps the shrink after the animation ends.
     */
    private void animateSelected(View v) {
        TileViewHolder vh = (TileViewHolder) v.getTag();

        View darkLayer = vh.dimView;
        ObjectAnimator o1 = ObjectAnimator.ofFloat(darkLayer, "alpha", darkLayer.getAlpha(), 0.2f);
        o1.setDuration(200);
        o1.start();

        View checkImageView = vh.checkView;
        ObjectAnimator o2 = ObjectAnimator.ofFloat(checkImageView, "alpha", checkImageView.getAlpha(), 1);
        o2.setDuration(200);
        o2.start();

        View drawable = vh.tileDrawable;
        ScaleAnimation scale = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(200);
        scale.setFillAfter(true);
        scale.setInterpolator(new AnticipateOvershootInterpolator(0.5f));
        drawable.startAnimation(scale);

        // Keep the check mark above the other tile layers
        checkImageView.bringToFront();
        checkImageView.requestLayout();
        checkImageView.invalidate();
    }

    /**
     * Gives a recycled view the unselected look at once: alphas go to 0 and scale to 1. A 1 ms
     * identity ScaleAnimation with fillAfter replaces any shrink that a previous animation left
     * applied.
     */
    private void resetTileState(View v, int position) {
        TileViewHolder vh = (TileViewHolder) v.getTag();
        invalidateTile(v);

        // Reset hidden state
        View darkLayer = vh.dimView;
        darkLayer.setAlpha(0.f);

        // Reset hidden state
        View checkImageView = vh.checkView;
        checkImageView.setAlpha(0.f);

        // Reset transform
        View drawable = vh.tileDrawable;
        drawable.setScaleX(1.f);
        drawable.setScaleY(1.f);

        ScaleAnimation scale = new ScaleAnimation(1f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(1);
        scale.setFillAfter(true);
        drawable.startAnimation(scale);
    }

    /**
     * Reverse of animateSelected: fades the dim layer and check mark to 0 and grows the tile from
     * 0.9 back to 1.
     */
    private void animateDeselected(View v) {
        TileViewHolder vh = (TileViewHolder) v.getTag();

        View darkLayer = vh.dimView;
        ObjectAnimator o1 = ObjectAnimator.ofFloat(darkLayer, "alpha", darkLayer.getAlpha(), 0.f);
        o1.setDuration(200);
        o1.start();

        View checkImageView = vh.checkView;
        ObjectAnimator o2 = ObjectAnimator.ofFloat(checkImageView, "alpha", checkImageView.getAlpha(), 0.f);
        o2.setDuration(200);
        o2.start();

        View drawable = vh.tileDrawable;
        ScaleAnimation scale = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(200);
        scale.setFillAfter(true);
        scale.setInterpolator(new AnticipateOvershootInterpolator(0.5f));
        drawable.startAnimation(scale);
    }

    /**
     * Instant version of animateSelected's end state, used when binding an item that is already
     * selected; it also forces the dim layer and check mark visible.
     */
    private void showSelectedState(final View v, int position) {
        TileViewHolder vh = (TileViewHolder) v.getTag();
        invalidateTile(v);

        // Show selected state
        View darkLayer = vh.dimView;
        darkLayer.setVisibility(View.VISIBLE);
        darkLayer.setAlpha(0.2f);

        // Show selected state
        View checkImageView = vh.checkView;
        // Keep the check mark above the other tile layers
        checkImageView.bringToFront();
        checkImageView.requestLayout();
        checkImageView.invalidate();

        checkImageView.setVisibility(View.VISIBLE);
        checkImageView.setAlpha(1.f);

        View drawable = vh.tileDrawable;
        ScaleAnimation scale = new ScaleAnimation(0.9f, 0.9f, 0.9f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(1);
        scale.setFillAfter(true);
        scale.setInterpolator(new AnticipateOvershootInterpolator(0.5f));
        drawable.startAnimation(scale);

        invalidateTile(v);
    }

    /**
     * Looks up the tile's child views once per inflated view, so later binds skip findViewById.
     */
    private TileViewHolder createViewHolder(View v, int position) {
        TileViewHolder holder = new TileViewHolder();

        holder.position = position;
        holder.imageView = (NetworkImageView) v.findViewById(R.id.niv_wizard_tileimage);
        holder.titleView = (TextView) v.findViewById(R.id.tv_wizard_tiletitle);
        holder.dimView = v.findViewById(R.id.v_wizard_dim);
        holder.checkView = v.findViewById(R.id.tileCheck);
        holder.tileDrawable = (WizardTileDrawable) v.findViewById(R.id.wtd_poorMansDrawable);
        holder.dividerView = v.findViewById(R.id.v_wizard_divider);

        // extra left and top padding for the tile title on these devices
        if (holder.titleView != null) {
            if (cr.a().r()) {
                if (cr.a().q()) {
                    Resources resources = context.getResources();
                    // Dip values are converted to pixels: 15 dp and 5 dp become 45 and 15 px at
                    // density 3.
                    float px15 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
                    float px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
                    holder.titleView.setPadding((int) px15, (int) px5, holder.titleView.getPaddingRight(), holder.titleView.getPaddingBottom());
                }
            }
        }

        return holder;
    }

    /**
     * Expects every holder view to exist; a layout missing one of them throws NullPointerException
     * here.
     */
    private void invalidateTile(View v) {
        v.invalidate();

        TileViewHolder vh = (TileViewHolder) v.getTag();

        vh.checkView.invalidate();
        vh.dimView.invalidate();
        vh.dividerView.invalidate();
        vh.tileDrawable.invalidate();
    }

    /**
     * Does not call notifyDataSetChanged; callers must refresh the grid, for example through
     * WizardFragment.refreshAdapter.
     */
    public void clearItems() {
        this.items.clear();
    }

    /**
     * Cached child views of one tile, plus the adapter position it currently shows.
     */
    static class TileViewHolder {
        public WizardTileDrawable tileDrawable;
        public NetworkImageView imageView;
        public TextView titleView;
        public View dimView;
        public View checkView;
        public View dividerView;
        public int position;
    }

    public void addItem(WizardCardItem item) {
        WizardTileItem wti = new WizardTileItem(item);
        this.items.add(wti);
    }

    /**
     * Wraps a Podcast in a WizardCardItem built from its id, image and name, then adds it the same
     * way addItem does.
     */
    public void addItemFromData(Podcast p) {
        WizardCardItem wci = new WizardCardItem(p.getPodcastId(), p.getImage(), p.getName());
        WizardTileItem wti = new WizardTileItem(wci);
        this.items.add(wti);
    }

    /**
     * A null list is ignored; items are appended, so calling this twice duplicates them.
     */
    public void addItems(List<WizardCardItem> items) {
        if (items != null) {
            for (WizardCardItem item : items) {
                addItem(item);
            }
        }
    }

    public ArrayList<WizardTileItem> getItems() {
        return items;
    }

    public String getCardType() {
        return cardType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WizardTileItem item = (WizardTileItem) getItem(position);

        // Reuses convertView only when it carries a TileViewHolder; otherwise a new tile is
        // inflated without a parent and given a holder.
        if (convertView == null || !(convertView.getTag() instanceof TileViewHolder)) {
            convertView = LayoutInflater.from(context).inflate(R.layout.welcome_tile, null);
            convertView.setTag(createViewHolder(convertView, position));
        } else {
            ((TileViewHolder) convertView.getTag()).position = position; //need to change the position always
        }
        bindTile(position, convertView);

        // The same listener is attached on each bind; it reads the position from the tag rather
        // than capturing it.
        convertView.setOnClickListener(tileClickListener);

        // Selection visuals are set on every bind because a recycled view may still show another
        // item's state.
        if (item.selected) {
            showSelectedState(convertView, position);
        } else {
            resetTileState(convertView, position);
        }

        return convertView;
    }
}
