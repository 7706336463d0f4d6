/*
 * Custom view that draws progress as an arc, starting at the top and running clockwise, with the
 * percentage written at its centre. setProgress stores the value and asks for a redraw. On each
 * draw, onDraw sizes the stroke, radius and text from the smaller side of the view.
 */
package com.belnono.tws.durk.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度，中间显示百分比
 */
public class ProgressWheel extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * The value is a percent of the full circle, so 100 sweeps 360 degrees.
     */
    private int progress;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xfffea400);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // For example, a 120 px square view gets a 10 px stroke.
        float stroke = size / 12;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is inset by half the stroke so that the stroke's outer edge meets the view's
        // edge; for 120 px this gives (120 - 10) / 2 = 55.
        float radius = (size - stroke) / 2;
        arcPaint.setStrokeWidth(stroke);
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // An angle of -90 degrees starts at twelve o'clock, and 25 percent sweeps 25 * 360 / 100 =
        // 90 degrees clockwise.
        canvas.drawArc(rect, -90, progress * 360 / 100f, false, arcPaint);
        textPaint.setTextSize(size / 4);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The baseline is lowered by half of ascent plus descent, which centres the digits
        // vertically on cy instead of sitting them on it.
        canvas.drawText(progress + "%", cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
