/*
 * Draws a horizontal bar centred vertically inside the padding: a reached segment, the "N%" label
 * right after it, then an unreached segment filling the rest. setProgress is the only way to
 * change the value, and it triggers the redraw.
 */
package com.lordavia.djmixer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar from 0 to 100 with the percentage drawn at the end of the reached part.
 */
public class NumberProgressBar extends View {
    private static final int MAX = 100;
    private int progress;
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        reachedPaint.setColor(Color.rgb(0xFF, 0x3D, 0x7F));
        unreachedPaint.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
        textPaint.setColor(Color.rgb(0xFF, 0x3D, 0x7F));
        // Text size is 12dp converted to pixels, e.g. 24px on a density-2 screen. The gap and bar
        // thickness below are derived from it.
        textPaint.setTextSize(12 * density);
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, so -5 draws as 0% and 150 as 100%. invalidate schedules onDraw.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        // Space on each side of the label, a third of the text size. 24px text gives an 8px gap.
        float gap = textPaint.getTextSize() / 3;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        // Half the bar thickness: an eighth of the text size, but at least 1px. 24px text gives a
        // 6px-thick bar.
        float half = Math.max(1f, textPaint.getTextSize() / 8);
        // The bar shares the width with the text, so the text stays inside at 100%.
        float reachedEnd = left + (right - left - textWidth - 2 * gap) * progress / MAX;
        // At 0% the rect would have no width, so it is skipped and the label starts at left + gap.
        if (progress > 0) {
            canvas.drawRect(left, centerY - half, reachedEnd, centerY + half, reachedPaint);
        }
        // descent + ascent is negative, so subtracting half of it lowers the baseline until the
        // label's middle sits on centerY.
        canvas.drawText(text, reachedEnd + gap, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        // Starts after the label and both gaps. At 100% this equals right, so the unreached rect
        // is skipped.
        float unreachedStart = reachedEnd + textWidth + 2 * gap;
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - half, right, centerY + half, unreachedPaint);
        }
    }
}
