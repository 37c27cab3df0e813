/*
 * Only holds the list; the library's ChartData also works out min and max values from it.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/** Stand-in for MPAndroidChart's ChartData (not served): the series a chart shows. */
public class ChartData {
    private final List<DataSet> dataSets;

    public ChartData(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
