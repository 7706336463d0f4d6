// Stand-in for Android-PickerView's WheelView: a small vertical wheel written from the app's calls.
// It draws the visible items around the current one (centre item in the centre colour, the others
// grey) between two divider lines. A vertical drag moves the current item by one item height at a
// time; lifting the finger (or a cancel) reports the current index. setCurrentItem doesn't report.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayWheelAdapter<?> adapter;
    private OnItemSelectedListener listener;
    private Typeface[] typefaces;
    private boolean cyclic = true;
    private boolean drawRectColor;
    private int itemsVisible = 7;
    private int current;
    private float lineSpacing = 1.6f;
    private int textColorCenter = 0xFF2A2A2A;
    private final int textColorOut = 0xFFA8A8A8;
    private int dividerColor = 0xFFD5D5D5;
    private float dragOffset; // pixels the items are shifted by the drag in progress
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics()));
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        setCurrentItem(current);
        requestLayout();
    }

    public void setCyclic(boolean cyclic) { this.cyclic = cyclic; invalidate(); }
    /** Items shown at once; an even count is raised to the next odd one so the centre is an item. */
    public void setItemsVisible(int count) {
        itemsVisible = Math.max(1, count | 1);
        requestLayout();
    }

    /** Typeface i is used for item i + 1; item 0 (the "default" style) uses the default typeface. */
    public void setTypefaces(Typeface[] typefaces) { this.typefaces = typefaces; invalidate(); }

    public void setCurrentItem(int index) {
        int n = count();
        current = n == 0 ? Math.max(0, index) : cyclic ? Math.floorMod(index, n) : Math.max(0, Math.min(index, n - 1));
        dragOffset = 0;
        invalidate();
    }

    public int getCurrentItem() { return current; }

    public void setLineSpacingMultiplier(float multiplier) {
        lineSpacing = Math.max(1f, multiplier);
        requestLayout();
    }

    public void setTextColorCenter(int color) { textColorCenter = color; invalidate(); }
    public void setDividerColor(int color) { dividerColor = color; invalidate(); }
    /** When true, items are Integer ARGB colours drawn as filled rectangles instead of text. */
    public void setDrawRectColorView(boolean draw) { drawRectColor = draw; invalidate(); }
    public void setOnItemSelectedListener(OnItemSelectedListener listener) { this.listener = listener; }

    private int count() { return adapter == null ? 0 : adapter.getItemsCount(); }

    private float itemHeight() { return paint.getTextSize() * lineSpacing; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float widest = 0;
        for (int i = 0; i < count(); i++) {
            widest = Math.max(widest, paint.measureText(String.valueOf(adapter.getItem(i))));
        }
        int w = (int) (widest + paint.getTextSize() * 2) + getPaddingLeft() + getPaddingRight();
        int h = (int) (itemHeight() * itemsVisible) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        float ih = itemHeight();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int half = itemsVisible / 2;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = -half - 1; i <= half + 1 && n > 0; i++) {
            int index = current + i;
            if (cyclic) index = Math.floorMod(index, n);
            else if (index < 0 || index >= n) continue;
            Object item = adapter.getItem(index);
            float y = cy + i * ih + dragOffset;
            paint.setStyle(Paint.Style.FILL);
            if (drawRectColor && item instanceof Integer) {
                paint.setColor((Integer) item);
                float hw = getWidth() * (i == 0 ? 0.35f : 0.25f);
                canvas.drawRect(cx - hw, y - ih * 0.3f, cx + hw, y + ih * 0.3f, paint);
            } else {
                paint.setColor(i == 0 ? textColorCenter : textColorOut);
                paint.setTypeface(index > 0 && typefaces != null && index - 1 < typefaces.length
                        ? typefaces[index - 1] : Typeface.DEFAULT);
                canvas.drawText(String.valueOf(item), cx, y - (fm.ascent + fm.descent) / 2, paint);
            }
        }
        paint.setColor(dividerColor);
        paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        canvas.drawLine(0, cy - ih / 2, getWidth(), cy - ih / 2, paint);
        canvas.drawLine(0, cy + ih / 2, getWidth(), cy + ih / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int n = count();
        if (n == 0) return super.onTouchEvent(event);
        float ih = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging up (offset < 0) brings the next item to the centre.
                while (dragOffset <= -ih / 2 && (cyclic || current < n - 1)) {
                    current = cyclic ? (current + 1) % n : current + 1;
                    dragOffset += ih;
                }
                while (dragOffset >= ih / 2 && (cyclic || current > 0)) {
                    current = cyclic ? (current - 1 + n) % n : current - 1;
                    dragOffset -= ih;
                }
                dragOffset = Math.max(-ih / 2, Math.min(ih / 2, dragOffset));
                invalidate();
                return true;
            // Android-PickerView's WheelView lets a fling carry on and reports only after the
            // scroll settles; here lifting the finger reports at once, and there is no fling.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                invalidate();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                if (listener != null) listener.onItemSelected(current);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
