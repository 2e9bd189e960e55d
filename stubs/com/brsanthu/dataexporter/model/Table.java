/*
 * A small replacement of the data-exporter library, written for this project from its callers
 * here; only the members they call.
 */
package com.brsanthu.dataexporter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a table, in the order they are written.
 */
public class Table {
    private List<Column> mColumns = new ArrayList<>();

    public List<Column> getColumns() {
        return mColumns;
    }

    public void setColumns(List<? extends Column> theColumns) {
        mColumns = new ArrayList<>(theColumns);
    }
}
