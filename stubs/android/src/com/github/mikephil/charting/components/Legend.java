// Stand-in for MPAndroidChart's Legend, which the registries here don't serve.
// When enabled, LineChart draws each data set's colour and label under the plot.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
