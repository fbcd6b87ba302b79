// Stand-in for the chart library's PointStyle (org.achartengine, not served by any registry here).
package org.achartengine.chart;

public enum PointStyle {
    POINT, CIRCLE
}
