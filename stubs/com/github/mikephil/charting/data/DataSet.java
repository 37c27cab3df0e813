/*
 * Concrete here; the library's DataSet is abstract and used through subclasses such as BarDataSet.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/** Stand-in for MPAndroidChart's DataSet (not served): the entries of one series and its label. */
public class DataSet {
    private final List<Entry> values;
    private final String label;

    public DataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<Entry> getValues() {
        return values;
    }

    public String getLabel() {
        return label;
    }
}
