// Stand-in for RubberPicker's RubberRangePicker (com.jem.rubberpicker), which the registries here
// don't serve. A range slider View over whole numbers min..max with two thumbs, start <= end.
// Dragging near a thumb moves it and reports onStartTrackingTouch, onProgressChanged(fromUser =
// true) and onStopTrackingTouch; values set from code are clamped into range and reported through
// onProgressChanged with fromUser = false.
package com.jem.rubberpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class RubberRangePicker extends View {

    public interface OnRubberRangePickerChangeListener {
        void onProgressChanged(RubberRangePicker rangePicker, int startValue, int endValue, boolean fromUser);

        void onStartTrackingTouch(RubberRangePicker rangePicker, boolean isStartThumb);

        void onStopTrackingTouch(RubberRangePicker rangePicker, boolean isStartThumb);
    }

    /** How far from a thumb a touch may start and still grab it, in dp. */
    private static final float GRAB_DISTANCE_DP = 32f;

    private int min = 0;
    private int max = 100;
    private int start = 0;
    private int end = 100;
    private OnRubberRangePickerChangeListener listener;

    private final float density;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activeThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 0 = no thumb held, 1 = start thumb, 2 = end thumb. */
    private int dragging = 0;

    public RubberRangePicker(Context context) {
        this(context, null);
    }

    public RubberRangePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * attrs is only passed on to View. Colours, sizes and the 0..100 range come from fixed values
     * in this stub, whereas RubberPicker reads its own XML attributes for them.
     */
    public RubberRangePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.rgb(200, 200, 200));
        trackPaint.setStrokeWidth(3f * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        rangePaint.setColor(Color.rgb(25, 118, 210));
        rangePaint.setStrokeWidth(5f * density);
        rangePaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(Color.rgb(25, 118, 210));
        activeThumbPaint.setColor(Color.rgb(13, 71, 161));
    }

    public int getMin() { return min; }

    /** Lowest value; max and both thumbs move up to it if they are below. */
    public void setMin(int value) {
        min = value;
        if (max < min) {
            max = min;
        }
        applyValues(start, end, false);
    }

    public int getMax() { return max; }

    /** Highest value; min and both thumbs move down to it if they are above. */
    public void setMax(int value) {
        max = value;
        if (min > max) {
            min = max;
        }
        applyValues(start, end, false);
    }

    public int getCurrentStartValue() { return start; }

    /** Moves the start thumb, kept within min..current end. */
    public void setCurrentStartValue(int value) {
        applyValues(Math.min(value, end), end, false);
    }

    public int getCurrentEndValue() { return end; }

    /** Moves the end thumb, kept within current start..max. */
    public void setCurrentEndValue(int value) {
        applyValues(start, Math.max(value, start), false);
    }

    public void setOnRubberRangePickerChangeListener(OnRubberRangePickerChangeListener listener) {
        this.listener = listener;
    }

    /** Clamps both values into min..max with start <= end, redraws, and reports a change. */
    private void applyValues(int newStart, int newEnd, boolean fromUser) {
        newStart = Math.max(min, Math.min(max, newStart));
        newEnd = Math.max(newStart, Math.min(max, newEnd));
        boolean changed = newStart != start || newEnd != end;
        start = newStart;
        end = newEnd;
        invalidate();
        if (changed && listener != null) {
            listener.onProgressChanged(this, start, end, fromUser);
        }
    }

    private float thumbRadius() {
        return 10f * density;
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius() * 1.5f;
    }

    private float trackRight() {
        return Math.max(trackLeft() + 1f, getWidth() - getPaddingRight() - thumbRadius() * 1.5f);
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float toPixel(int value) {
        if (max == min) {
            return trackLeft();
        }
        return trackLeft() + (value - min) * (trackRight() - trackLeft()) / (max - min);
    }

    private int toValue(float px) {
        float fraction = (px - trackLeft()) / (trackRight() - trackLeft());
        fraction = Math.max(0f, Math.min(1f, fraction));
        return min + Math.round(fraction * (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wantedHeight = (int) (48f * density) + getPaddingTop() + getPaddingBottom();
        int wantedWidth = (int) (200f * density) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = centerY();
        float sx = toPixel(start);
        float ex = toPixel(end);
        // Only straight lines and circles are drawn, and nothing is animated. RubberPicker's own
        // range picker draws an elastic track that stretches with the dragged thumb and springs
        // back on release.
        canvas.drawLine(trackLeft(), cy, trackRight(), cy, trackPaint);
        canvas.drawLine(sx, cy, ex, cy, rangePaint);
        float r = thumbRadius();
        canvas.drawCircle(sx, cy, dragging == 1 ? r * 1.3f : r, dragging == 1 ? activeThumbPaint : thumbPaint);
        canvas.drawCircle(ex, cy, dragging == 2 ? r * 1.3f : r, dragging == 2 ? activeThumbPaint : thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float sx = toPixel(start);
                float ex = toPixel(end);
                float ds = Math.abs(x - sx);
                float de = Math.abs(x - ex);
                float grab = GRAB_DISTANCE_DP * density;
                if (Math.min(ds, de) > grab) {
                    return false;
                }
                if (ds == de) {
                    // Thumbs on top of each other: take the one that can move towards the touch.
                    dragging = (x < sx || end == max) ? 1 : 2;
                } else {
                    dragging = ds < de ? 1 : 2;
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                if (listener != null) {
                    listener.onStartTrackingTouch(this, dragging == 1);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragging != 0) {
                    moveHeldThumb(x);
                }
                return dragging != 0;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragging == 0) {
                    return false;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveHeldThumb(x);
                    performClick();
                }
                boolean wasStart = dragging == 1;
                dragging = 0;
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(this, wasStart);
                }
                return true;
            }
            default:
                return dragging != 0;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveHeldThumb(float x) {
        int value = toValue(x);
        if (dragging == 1) {
            applyValues(Math.min(value, end), end, true);
        } else {
            applyValues(start, Math.max(value, start), true);
        }
    }
}
