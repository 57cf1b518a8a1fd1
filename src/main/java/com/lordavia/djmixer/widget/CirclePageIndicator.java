/*
 * setViewPager stores the pager and adds a page-change listener that only invalidates. Each onDraw
 * then reads the adapter's count and current item afresh. Dot centres are four radii apart.
 */
package com.lordavia.djmixer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, centred; the dot of the current page is filled
 * brighter than the others.
 */
public class CirclePageIndicator extends View {
    private static final int COLOR_CURRENT = 0xFFFFFFFF;
    private static final int COLOR_PAGE = 0xFF757575;

    private ViewPager viewPager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4dp in pixels. Spacing is therefore 16dp between dot centres.
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        // Redraws at once, so the dots appear without waiting for a page change.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until a pager with an adapter has been set.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        float spacing = radius * 4;
        // Centre of the first dot. At density 1 with width 200 and 3 pages, the row spans 2 * 16 =
        // 32, so x = (200 - 32) / 2 = 84.
        float x = (getWidth() - spacing * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == viewPager.getCurrentItem() ? COLOR_CURRENT : COLOR_PAGE);
            canvas.drawCircle(x + i * spacing, y, radius, paint);
        }
    }
}
