// Stand-in for MPAndroidChart's AxisBase, which the registries here don't serve.
// Holds what LineChart needs to draw one axis: on/off switches, label count, colours and formatter.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase {

    private boolean enabled = true;
    private boolean drawLabels = true;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int labelCount = 5;
    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private int gridColor = Color.LTGRAY;
    private ValueFormatter valueFormatter;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public void setDrawLabels(boolean drawLabels) { this.drawLabels = drawLabels; }

    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setDrawGridLines(boolean drawGridLines) { this.drawGridLines = drawGridLines; }

    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public void setDrawAxisLine(boolean drawAxisLine) { this.drawAxisLine = drawAxisLine; }

    public int getLabelCount() { return labelCount; }
    /** Number of labels (and grid lines) drawn along the axis; at least 2. */
    public void setLabelCount(int count) { this.labelCount = Math.max(2, count); }

    public int getTextColor() { return textColor; }
    public void setTextColor(int color) { this.textColor = color; }

    public float getTextSize() { return textSize; }
    /** Label size in dp. */
    public void setTextSize(float size) { this.textSize = size; }

    public int getGridColor() { return gridColor; }
    public void setGridColor(int color) { this.gridColor = color; }

    /** The formatter set, or a plain one when none is. */
    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) {
            valueFormatter = new ValueFormatter() { };
        }
        return valueFormatter;
    }
    public void setValueFormatter(ValueFormatter formatter) { this.valueFormatter = formatter; }
}
