// Stand-in for MPAndroidChart's LineDataSet, which the registries here don't serve.
// One series of a LineChart: its entries (in x order) and how its line, points and labels look.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

    private final List<Entry> entries;
    private int color = Color.rgb(64, 89, 128);
    private int circleColor = Color.rgb(64, 89, 128);
    private int highLightColor = Color.rgb(255, 187, 115);
    private float lineWidth = 1.5f;
    private float circleRadius = 4f;
    private boolean drawCircles = true;
    private boolean drawValues = true;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 9f;
    private ValueFormatter valueFormatter;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
    }

    public List<Entry> getValues() { return entries; }
    public int getEntryCount() { return entries.size(); }
    public Entry getEntryForIndex(int index) { return entries.get(index); }

    /** The entry whose x is closest to x, or null for an empty set. */
    public Entry getEntryForXValue(float x) {
        Entry best = null;
        for (Entry e : entries) {
            if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) {
                best = e;
            }
        }
        return best;
    }

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }

    public int getCircleColor() { return circleColor; }
    public void setCircleColor(int color) { this.circleColor = color; }

    public int getHighLightColor() { return highLightColor; }
    public void setHighLightColor(int color) { this.highLightColor = color; }

    public float getLineWidth() { return lineWidth; }
    /** Line width in dp. */
    public void setLineWidth(float width) { this.lineWidth = width; }

    public float getCircleRadius() { return circleRadius; }
    /** Point radius in dp. */
    public void setCircleRadius(float radius) { this.circleRadius = radius; }

    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setDrawCircles(boolean enabled) { this.drawCircles = enabled; }

    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }

    public int getValueTextColor() { return valueTextColor; }
    public void setValueTextColor(int color) { this.valueTextColor = color; }

    public float getValueTextSize() { return valueTextSize; }
    /** Point label size in dp. */
    public void setValueTextSize(float size) { this.valueTextSize = size; }

    /** The formatter set, or a plain one when none is. */
    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) {
            valueFormatter = new ValueFormatter() { };
        }
        return valueFormatter;
    }
    public void setValueFormatter(ValueFormatter formatter) { this.valueFormatter = formatter; }
}
