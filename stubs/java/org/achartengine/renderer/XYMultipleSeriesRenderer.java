// Stand-in for the chart library's XYMultipleSeriesRenderer (org.achartengine, not served by any
// registry here): the chart's settings, its series renderers and its visible range.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private final String[] yTitles;
    private final Paint.Align[] yAxisAligns;
    private final Paint.Align[] yLabelsAligns;
    private double[] range = new double[4];
    private boolean applyBackgroundColor;
    private int backgroundColor;
    /**
     * These text sizes, margins and the grid, zoom and title settings are only stored in this stub
     * and nothing reads them, whereas the library draws the chart with them.
     */
    private float axisTitleTextSize;
    private float chartTitleTextSize;
    private float labelsTextSize;
    private float legendTextSize;
    private int legendHeight;
    private int[] margins;
    private boolean zoomButtonsVisible;
    private float pointSize;
    private String chartTitle;
    private boolean showGrid;
    private boolean zoomEnabled;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        yTitles = new String[scaleNumber];
        yAxisAligns = new Paint.Align[scaleNumber];
        yLabelsAligns = new Paint.Align[scaleNumber];
    }

    public synchronized void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public synchronized void removeSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.remove(renderer);
    }

    public synchronized SimpleSeriesRenderer[] getSeriesRenderers() {
        return renderers.toArray(new SimpleSeriesRenderer[0]);
    }

    public void setRange(double[] range) {
        this.range = range.clone();
    }

    public double getXAxisMin() {
        return range[0];
    }

    public double getXAxisMax() {
        return range[1];
    }

    public double getYAxisMin() {
        return range[2];
    }

    public double getYAxisMax() {
        return range[3];
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setLegendHeight(int height) {
        legendHeight = height;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public void setYTitle(String title) {
        setYTitle(title, 0);
    }

    public void setYTitle(String title, int scale) {
        yTitles[scale] = title;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setYAxisAlign(Paint.Align align, int scale) {
        yAxisAligns[scale] = align;
    }

    public void setYLabelsAlign(Paint.Align align, int scale) {
        yLabelsAligns[scale] = align;
    }
}
