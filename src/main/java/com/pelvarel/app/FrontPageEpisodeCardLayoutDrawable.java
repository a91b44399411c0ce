/*
 * Clips a RelativeLayout's children to a rounded rectangle that sits inside the padding. Whenever
 * the size changes, onSizeChanged rebuilds the shared path. dispatchDraw then clips to that path
 * before the children draw, so the clip always follows the latest size.
 */
package com.pelvarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class FrontPageEpisodeCardLayoutDrawable extends RelativeLayout {

    private final Path path = new Path();

    public FrontPageEpisodeCardLayoutDrawable(Context context) {
        super(context);
        configureLayer();
    }

    public FrontPageEpisodeCardLayoutDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureLayer();
    }

    public FrontPageEpisodeCardLayoutDrawable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureLayer();
    }

    /**
     * Each constructor calls this, so the view renders into a hardware layer however it is
     * created.
     */
    private void configureLayer() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reset first, because otherwise each resize would add another rectangle to the old
        // outline.
        path.reset();
        // rounded clip inside the padding
        path.addRoundRect(new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(),
                h - getPaddingBottom()), 5.0F, 5.0F,
                Direction.CW);
    }

}
