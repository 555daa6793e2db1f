// Stand-in for MPAndroidChart's LineChart, which the registries here don't serve.
// A View that draws the points and lines of its LineData on a Canvas, with x/y axis labels from
// the axes' ValueFormatters and point labels from the data sets' ValueFormatters. A tap near a
// point highlights it and calls OnChartValueSelectedListener.onValueSelected; a tap elsewhere, or
// on the point already highlighted, clears the highlight and calls onNothingSelected.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {

    /** Farthest a tap may land from a point and still select it, in dp. */
    private static final float TAP_DISTANCE_DP = 36f;

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Description description = new Description();
    private OnChartValueSelectedListener listener;
    private Highlight highlight;
    private String noDataText = "No chart data available.";

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;

    // Plot area and value range of the last layout, shared by drawing and tapping.
    private final RectF content = new RectF();
    private float xMin, xMax, yMin, yMax;

    private float downX, downY;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public LineData getData() { return data; }

    /** Shows data and clears the highlight. */
    public void setData(LineData data) {
        this.data = data;
        this.highlight = null;
        invalidate();
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Description getDescription() { return description; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setNoDataText(String text) {
        this.noDataText = text == null ? "" : text;
        invalidate();
    }

    /** The highlighted point as a one-element array, or null when none is. */
    public Highlight[] getHighlighted() {
        return highlight == null ? null : new Highlight[] { highlight };
    }

    /** Highlights the entry of data set dataSetIndex closest to x and calls the listener. A negative dataSetIndex clears. */
    public void highlightValue(float x, int dataSetIndex) {
        highlightValue(x, dataSetIndex, true);
    }

    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        highlightValue(dataSetIndex < 0 ? null : new Highlight(x, Float.NaN, dataSetIndex), callListener);
    }

    /** Highlights h (null clears) without calling the listener. */
    public void highlightValue(Highlight h) {
        highlightValue(h, false);
    }

    /**
     * Highlights the entry h names (the one of its data set closest to h's x); null, or a highlight
     * that names no entry, clears. With callListener the listener hears the outcome.
     */
    public void highlightValue(Highlight h, boolean callListener) {
        Entry entry = null;
        if (h != null && data != null) {
            LineDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            if (set != null) {
                entry = set.getEntryForXValue(h.getX());
            }
        }
        // Unlike MPAndroidChart, which stores the Highlight it is given and passes that same
        // object to onValueSelected, this stub keeps a new Highlight made from the found entry's
        // own x and y.
        highlight = entry == null ? null : new Highlight(entry.getX(), entry.getY(), h.getDataSetIndex());
        invalidate();
        if (callListener && listener != null) {
            if (highlight == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(entry, highlight);
            }
        }
    }

    /**
     * Only taps are handled here: a down and an up within touch slop pick a point, and every other
     * event is swallowed. MPAndroidChart's LineChart also drags and zooms by default through its
     * touch listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                    tapAt(event.getX(), event.getY());
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void tapAt(float px, float py) {
        layoutChart();
        Entry best = null;
        int bestSet = -1;
        double bestDistance = TAP_DISTANCE_DP * density;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            for (Entry e : data.getDataSetByIndex(s).getValues()) {
                double d = Math.hypot(toPixelX(e.getX()) - px, toPixelY(e.getY()) - py);
                if (d <= bestDistance) {
                    best = e;
                    bestSet = s;
                    bestDistance = d;
                }
            }
        }
        boolean same = best != null && highlight != null && highlight.getDataSetIndex() == bestSet
                && highlight.getX() == best.getX() && highlight.getY() == best.getY();
        if (best == null || same) {
            highlightValue(null, true);
        } else {
            highlightValue(new Highlight(best.getX(), best.getY(), bestSet), true);
        }
    }

    private float toPixelX(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float toPixelY(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    private boolean labelsShown(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private float textHeight(float sizeDp) {
        textPaint.setTextSize(sizeDp * density);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float widestLabel(YAxis axis) {
        textPaint.setTextSize(axis.getTextSize() * density);
        float widest = 0f;
        int n = axis.getLabelCount();
        for (int i = 0; i < n; i++) {
            String label = axis.getValueFormatter().getAxisLabel(yMin + (yMax - yMin) * i / (n - 1), axis);
            widest = Math.max(widest, textPaint.measureText(label == null ? "" : label));
        }
        return widest;
    }

    /** Works out the value range and the plot rectangle for the current size and data. */
    private void layoutChart() {
        xMin = data.getXMin();
        xMax = data.getXMax();
        yMin = data.getYMin();
        yMax = data.getYMax();
        if (xMax <= xMin) {
            xMin -= 1f;
            xMax += 1f;
        }
        float yPad = yMax > yMin ? (yMax - yMin) * 0.1f : Math.max(1f, Math.abs(yMax) * 0.1f);
        yMin -= yPad;
        yMax += yPad;

        float gap = 4f * density;
        float edge = 8f * density;
        float left = getPaddingLeft() + edge;
        float right = getWidth() - getPaddingRight() - edge;
        float top = getPaddingTop() + edge;
        float bottom = getHeight() - getPaddingBottom() - edge;
        if (labelsShown(axisLeft)) {
            left += widestLabel(axisLeft) + gap;
        }
        if (labelsShown(axisRight)) {
            right -= widestLabel(axisRight) + gap;
        }
        if (labelsShown(xAxis)) {
            float h = textHeight(xAxis.getTextSize()) + gap;
            if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                top += h;
            } else {
                bottom -= h;
            }
        }
        if (description.isEnabled() && !description.getText().isEmpty()) {
            bottom -= textHeight(10f) + gap;
        }
        content.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(12f * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        layoutChart();
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        drawXAxis(canvas);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            drawDataSet(canvas, data.getDataSetByIndex(s));
        }
        drawHighlight(canvas);
        // No legend is drawn here, while MPAndroidChart's charts draw one by default.
        drawFooter(canvas);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean leftSide) {
        if (!axis.isEnabled()) {
            return;
        }
        int n = axis.getLabelCount();
        textPaint.setTextSize(axis.getTextSize() * density);
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = 0; i < n; i++) {
            float value = yMin + (yMax - yMin) * i / (n - 1);
            float py = toPixelY(value);
            if (axis.isDrawGridLinesEnabled()) {
                linePaint.setColor(axis.getGridColor());
                linePaint.setStrokeWidth(density * 0.7f);
                linePaint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(content.left, py, content.right, py, linePaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                String label = axis.getValueFormatter().getAxisLabel(value, axis);
                float px = leftSide ? content.left - 4f * density : content.right + 4f * density;
                canvas.drawText(label == null ? "" : label, px, py - (fm.ascent + fm.descent) / 2f, textPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            linePaint.setColor(axis.getTextColor());
            linePaint.setStrokeWidth(density);
            float px = leftSide ? content.left : content.right;
            canvas.drawLine(px, content.top, px, content.bottom, linePaint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        boolean atTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        int n = xAxis.getLabelCount();
        textPaint.setTextSize(xAxis.getTextSize() * density);
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = 0; i < n; i++) {
            float value = xMin + (xMax - xMin) * i / (n - 1);
            float px = toPixelX(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                linePaint.setColor(xAxis.getGridColor());
                linePaint.setStrokeWidth(density * 0.7f);
                linePaint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(px, content.top, px, content.bottom, linePaint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                String label = xAxis.getValueFormatter().getAxisLabel(value, xAxis);
                label = label == null ? "" : label;
                float half = textPaint.measureText(label) / 2f;
                float cx = Math.max(half, Math.min(getWidth() - half, px));
                float baseline = atTop ? content.top - 4f * density - fm.descent
                        : content.bottom + 4f * density - fm.ascent;
                canvas.drawText(label, cx, baseline, textPaint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            linePaint.setColor(xAxis.getTextColor());
            linePaint.setStrokeWidth(density);
            float py = atTop ? content.top : content.bottom;
            canvas.drawLine(content.left, py, content.right, py, linePaint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        if (set.getEntryCount() == 0) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                path.moveTo(toPixelX(e.getX()), toPixelY(e.getY()));
            } else {
                path.lineTo(toPixelX(e.getX()), toPixelY(e.getY()));
            }
        }
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(set.getLineWidth() * density);
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, linePaint);

        textPaint.setTextSize(set.getValueTextSize() * density);
        textPaint.setColor(set.getValueTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setColor(set.getCircleColor());
        float radius = set.getCircleRadius() * density;
        for (Entry e : set.getValues()) {
            float px = toPixelX(e.getX());
            float py = toPixelY(e.getY());
            if (set.isDrawCirclesEnabled()) {
                canvas.drawCircle(px, py, radius, fillPaint);
            }
            if (set.isDrawValuesEnabled()) {
                String label = set.getValueFormatter().getPointLabel(e);
                canvas.drawText(label == null ? "" : label, px, py - radius - 3f * density, textPaint);
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (highlight == null) {
            return;
        }
        LineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
        if (set == null) {
            return;
        }
        float px = toPixelX(highlight.getX());
        float py = toPixelY(highlight.getY());
        linePaint.setColor(set.getHighLightColor());
        linePaint.setStrokeWidth(1.5f * density);
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(px, content.top, px, content.bottom, linePaint);
        canvas.drawLine(content.left, py, content.right, py, linePaint);
        float radius = (set.getCircleRadius() + 3f) * density;
        fillPaint.setColor(set.getHighLightColor());
        canvas.drawCircle(px, py, radius, fillPaint);
        fillPaint.setColor(set.getCircleColor());
        canvas.drawCircle(px, py, set.getCircleRadius() * density, fillPaint);
    }

    private void drawFooter(Canvas canvas) {
        textPaint.setTextSize(10f * density);
        textPaint.setColor(Color.DKGRAY);
        float baseline = getHeight() - getPaddingBottom() - 4f * density;
        if (description.isEnabled() && !description.getText().isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - 8f * density, baseline, textPaint);
        }
    }
}
