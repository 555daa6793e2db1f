// Stand-in for MPAndroidChart's YAxis, which the registries here don't serve.
// A vertical axis of LineChart (left or right of the plot).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency side;

    public YAxis(AxisDependency side) { this.side = side; }

    public AxisDependency getAxisDependency() { return side; }
}
