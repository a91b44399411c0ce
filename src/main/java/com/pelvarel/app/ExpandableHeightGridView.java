/*
 * A GridView that, when expanded, measures itself at the full height of its content instead of
 * scrolling within a bounded height.
 */
package com.pelvarel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView
{

    /**
     * False by default, so the grid measures like a plain GridView until setExpanded(true) is
     * called.
     */
    boolean expanded = false;

    public ExpandableHeightGridView(Context context)
    {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isExpanded())
        {
            // A very large AT_MOST bound lets the grid measure to the full height its rows need.
            int expandSpec = android.view.View.MeasureSpec.makeMeasureSpec(0x1fffffff, android.view.View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            android.view.ViewGroup.LayoutParams params = getLayoutParams();
            // Writing the measured height into the layout params keeps it for later layout passes.
            // setExpanded only stores the flag and does not start a new measure itself.
            params.height = getMeasuredHeight();
        } else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }
}
