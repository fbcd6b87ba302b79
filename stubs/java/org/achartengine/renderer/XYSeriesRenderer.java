// Stand-in for the chart library's XYSeriesRenderer (org.achartengine, not served by any registry
// here): how one series is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle pointStyle = PointStyle.POINT;
    private boolean fillPoints;
    private float lineWidth = 1;

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }
}
