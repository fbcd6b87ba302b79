// Stand-in for the chart library's XYMultipleSeriesDataset (org.achartengine, not served by any
// registry here): the series the chart shows.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries item) {
        series.add(item);
    }

    public synchronized void removeSeries(XYSeries item) {
        series.remove(item);
    }

    public synchronized XYSeries[] getSeries() {
        return series.toArray(new XYSeries[0]);
    }
}
