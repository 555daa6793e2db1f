// Stand-in for MPAndroidChart's Description, which the registries here don't serve.
// A short text LineChart draws in its bottom-right corner when enabled.
package com.github.mikephil.charting.components;

public class Description {

    private boolean enabled = true;
    private String text = "";

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text == null ? "" : text; }
}
