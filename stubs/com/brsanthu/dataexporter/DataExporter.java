/*
 * A small replacement of the data-exporter library, written for this project from its callers
 * here; only the members they call.
 */
package com.brsanthu.dataexporter;

import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.Table;
import com.brsanthu.dataexporter.output.texttable.TextTableWriter;

import java.util.Arrays;

/**
 * Exports rows through a writer: columns are added first, then the header is written, then each
 * row as it is added, then the end of the table.
 */
public abstract class DataExporter {
    private final TextTableWriter mWriter;
    private final Table mTable = new Table();

    protected DataExporter(TextTableWriter theWriter) {
        mWriter = theWriter;
    }

    public void addColumns(Column... theColumns) {
        mTable.getColumns().addAll(Arrays.asList(theColumns));
    }

    /**
     * Writes the header; the columns' widths at this point are the ones drawn.
     */
    public void startExporting() {
        mWriter.writeHeader(mTable);
    }

    public void addRow(Object... theRow) {
        mWriter.writeRow(theRow);
    }

    public void finishExporting() {
        mWriter.finish();
    }
}
