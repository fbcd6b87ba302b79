// Stand-in for the chart library's SimpleSeriesRenderer (org.achartengine, not served by any
// registry here).
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
    private int color;

    public void setColor(int color) {
        this.color = color;
    }
}
