// Stand-in for MPAndroidChart's ValueFormatter, which the registries here don't serve.
// Turns chart numbers into label text: LineChart asks it for axis labels and point labels.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;

public abstract class ValueFormatter {

    /** Text for a number; the other methods fall back to this one. */
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    /** Text for an axis label at value. */
    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }

    /** Text drawn next to a data point. */
    public String getPointLabel(Entry entry) {
        return getFormattedValue(entry.getY());
    }
}
