/*
 * Turns a carousel JSON object into pager pages and a matching row of indicator dots. The
 * constructor copies the non-null slides and builds or reuses the dots row inside the given
 * container. a(float) and b(float) set the sizing that instantiateItem reads, so they only affect
 * pages built after those calls. instantiateItem creates each page as a plain FrameLayout and
 * returns that same view as its key, which isViewFromObject and destroyItem rely on. Registered as
 * the pager's page-change listener, the adapter recolors the dots through a(int) on each
 * selection.
 */
package android.support.v7;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvarel.api.classes.JsonObjectIterator;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Carousel pages: one page per slide of the carousel's "class_carousel" list (its title, or the
 * feed's name), with a row of page dots added to the container below the pager. A tap on a slide
 * that names a feed opens it (GOTO_FEED) when the slides are linked; on tablets two pages show at
 * once.
 */
public class cv extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private final Context context;
    private final List<JSONObject> slides = new ArrayList<JSONObject>();
    private final boolean linked;
    private final boolean tabletLayout;
    private final LinearLayout dots;
    /**
     * Zero until a(float) is called; while it is zero, titles fill their page instead of taking a
     * computed size.
     */
    private float pageWidth = 0f;
    private float heightToWidth = 0.8333333f;

    public cv(Context context, LinearLayout container, JSONObject carousel, boolean linked, boolean tabletLayout) {
        this.context = context;
        this.linked = linked;
        this.tabletLayout = tabletLayout;
        for (JSONObject slide : new JsonObjectIterator(carousel)) {
            if (slide != null) {
                this.slides.add(slide);
            }
        }

        // A carousel loaded again reuses its dots row.
        String tag = "carousel-dots:" + ((carousel == null) ? "" : carousel.optString("id", carousel.optString("carouselId")));
        // The tag uses the carousel's id, falling back to carouselId, so each carousel gets its
        // own row in the container.
        LinearLayout row = (LinearLayout) container.findViewWithTag(tag);
        if (row == null) {
            row = new LinearLayout(context);
            row.setTag(tag);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Cleared every time so that a reused row does not keep dots from an earlier load next to
        // the new ones.
        row.removeAllViews();
        // The size check ends the loop at once for zero or one slide, so the row stays empty in
        // those cases.
        for (int i = 0; (this.slides.size() > 1) && (i < this.slides.size()); i++) {
            TextView dot = new TextView(context);
            dot.setText("\u25CF");
            dot.setPadding(6, 0, 6, 0);
            row.addView(dot);
        }
        this.dots = row;
    }

    /** The width of the pager the pages fill. */
    public void a(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    /** The page height as a share of its width. */
    public void b(float heightToWidth) {
        this.heightToWidth = heightToWidth;
    }

    public float a() {
        return this.heightToWidth;
    }

    /** Marks the page shown in the dots row. */
    public void a(int currentPage) {
        // Dot i stands for page i because the constructor adds one dot per slide in order. An
        // index outside the row leaves every dot gray, and with no dots the loop does nothing.
        // Dots keep the TextView default color until the first call.
        for (int i = 0; i < this.dots.getChildCount(); i++) {
            ((TextView) this.dots.getChildAt(i)).setTextColor(this.context.getResources().getColor(
                    (i == currentPage) ? R.color.stitcher_blue : R.color.lightgray));
        }
    }

    @Override
    public int getCount() {
        return this.slides.size();
    }

    @Override
    public float getPageWidth(int position) {
        // A half-width page lets two pages share the pager on tablets.
        return this.tabletLayout ? 0.5f : 1f;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup pager, int position) {
        final JSONObject slide = this.slides.get(position);
        FrameLayout page = new FrameLayout(this.context);
        TextView title = new TextView(this.context);
        title.setText(slide.optString("title", slide.optString("name")));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        title.setBackgroundColor(this.context.getResources().getColor(R.color.primary_dark));
        title.setTextColor(this.context.getResources().getColor(R.color.text_light));
        // For example, with pageWidth 720 and heightToWidth 0.8333333, a phone title is 720 by 599
        // because the cast truncates 599.99997. A tablet title is 360 by 299.
        float width = this.pageWidth * getPageWidth(position);
        page.addView(title, (width > 0f)
                ? new FrameLayout.LayoutParams((int) width, (int) (width * this.heightToWidth), Gravity.CENTER)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A missing feedId reads as 0, which leaves the page without a click handler.
        final long feedId = slide.optLong("feedId", 0L);
        if (this.linked && (feedId != 0L)) {
            page.setOnClickListener(v -> StitcherApp.sendLocalBroadcast(new Intent("GOTO_FEED").putExtra("EXTRA_FEED_ID", feedId)));
        }
        // The pager must hold the view itself, and that same view is returned as the key object.
        pager.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup pager, int position, Object object) {
        pager.removeView((View) object);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only selections update the dots; both scroll callbacks are left empty.
        a(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
