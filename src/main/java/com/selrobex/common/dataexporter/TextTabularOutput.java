package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.Table;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Renders rows as a fixed-width text table. The first rows, up to the prefetch limit, are buffered
 * to size the columns, and the widths are fixed once they are written, so later rows wrap within
 * those widths.
 */
public class TextTabularOutput implements LogOutputter {
    private final ImmutableList<Column> mColumns;
    private final ImmutableList<MergedColumn> mMergedColumns;
    private final List<Object[]> mPrefetchedRows;
    private final DataExporter mExporter;

    private int mMinColWidth = 5;
    private int mMaxColWidth = 80;
    private int mPrefetchLimit = 1000;
    private long mResultCount;

    public TextTabularOutput(OutputStream theOut, String... theColNames) {
        // Plain names become left-aligned, word-wrapping string columns.
        this(theOut, Lists.transform(Arrays.asList(theColNames), Columns::string));
    }

    public TextTabularOutput(OutputStream theOut, Column... theColumns) {
        this(theOut, Arrays.asList(theColumns));
    }

    public TextTabularOutput(OutputStream theOut, Iterable<Column> theColumns) {
        this(new TableExporter(theOut), theColumns);
    }

    public TextTabularOutput(DataExporter theExporter, Iterable<Column> theColumns) {
        mExporter = theExporter;

        ImmutableList.Builder<Column> aColumnsBuilder = ImmutableList.builder();
        ImmutableList.Builder<MergedColumn> aMergedColsBuilder = ImmutableList.builder();

        boolean hasMergedCols = false;
        for (Column aColumn : theColumns) {
            // A merged column contributes its children as real columns, in order. Each plain
            // column is wrapped in an untitled single-column merge so the header row lines up with
            // every column.
            if (aColumn instanceof MergedColumn) {
                MergedColumn aMergedColumn = (MergedColumn) aColumn;

                aMergedColsBuilder.add(aMergedColumn);
                aColumnsBuilder.addAll(aMergedColumn.getColumns());

                hasMergedCols = true;
            }
            else {
                aMergedColsBuilder.add(Columns.merge("", aColumn));
                aColumnsBuilder.add(aColumn);
            }
        }

        // A merged header row can only be produced through TableExporter.
        Preconditions.checkArgument(!hasMergedCols || (theExporter instanceof TableExporter), "Merged columns can only be used with table exporter");

        mColumns = aColumnsBuilder.build();
        // With no merged columns the list stays empty, so no top header row is printed.
        mMergedColumns = hasMergedCols
                         ? aMergedColsBuilder.build()
                         : ImmutableList.of();

        // This column order fixes the position of each value passed to addRow.
        mColumns.forEach(mExporter::addColumns);

        mPrefetchedRows = Lists.newArrayList();
    }

    /**
     * All done with exporting, finish things up.
     *
     * @return the number of rows that were added
     */
    @Override
    public long output() {
        // Buffered rows are printed here only if addRow has not flushed them; with exactly the
        // limit of rows, they are still buffered.
        if (mResultCount <= mPrefetchLimit) {
            // results did not break the prefetch limit, print during finish
            exportPrefetchedResults();
        }

        // The exporter is always finished, even when no rows were added.
        mExporter.finishExporting();

        return mResultCount;
    }

    private void prefetchResult(Object... theRow) {
        // The row is copied so the caller can reuse its array.
        mPrefetchedRows.add(Arrays.copyOf(theRow, theRow.length));

        CellDetails cell = new CellDetails();
        for (int aCurColIdx = 0; aCurColIdx < theRow.length; aCurColIdx++ ) {
            // Null cells leave the width unchanged.
            if (theRow[aCurColIdx] != null) {
                cell.setColumn(mColumns.get(aCurColIdx));
                cell.setCellValue(theRow[aCurColIdx]);

                // widen the column to fit the value, up to the maximum width
                int aColWidth = mColumns.get(aCurColIdx).format(cell).length();
                // The cap only limits widening from values; a column already wider, for example
                // from a long header, stays wider. At a maximum of 80, a 120-character value
                // widens the column only to 80.
                Columns.ensureWidth(mColumns.get(aCurColIdx), Math.min(mMaxColWidth, aColWidth));
            }
        }
    }

    private void printTopHeader() {
        if (!mMergedColumns.isEmpty()) {
            for (MergedColumn aMergedColumn : mMergedColumns) {
                // This must run after the child widths are final, since it may widen the last
                // child or the merged header itself.
                aMergedColumn.adjustWidth();
            }

            // The empty override stops this writer from printing its top-down border.
            TableExporter.FixedTextTableWriter aWriter = new TableExporter.FixedTextTableWriter(((TableExporter) mExporter).getOut()) {
                @Override
                public void printTopDownBorder() {

                }
            };
            Table aTable = new Table();
            aTable.setColumns(mMergedColumns);

            aWriter.writeHeader(aTable);
        }
    }

    private void exportPrefetchedResults() {
        // ensure that the column is at least the minimum width
        for (Column aColumn : mColumns) {
            // The minimum width is applied only at flush time, so setMinColWidth has to be called
            // before the first flush.
            Columns.ensureWidth(aColumn, mMinColWidth);
        }

        printTopHeader();

        // Export starts only after all widths are settled, because rows written afterwards use
        // those widths.
        mExporter.startExporting();

        for (Object[] aRow : mPrefetchedRows) {
            mExporter.addRow(aRow);
        }
    }


    /**
     * Add a row of data to this table.  The number of data items <b>must</b> match the number of defined columns.
     *
     * @param theRow the row of data
     */
    @Override
    public void addRow(Object... theRow) {
        if (theRow.length != mColumns.size()) {
            throw new IllegalArgumentException("Invalid number of columns: " + theRow.length);
        }

        if (mResultCount < mPrefetchLimit) {
            // not yet done prefetching, remember it.
            prefetchResult(theRow);
        }
        else {
            // The buffer is flushed once, before the first row past the limit, so the rows stay in
            // order.
            if (mResultCount == mPrefetchLimit) {
                // if we just finished prefetching, write those.
                exportPrefetchedResults();
            }

            mExporter.addRow(theRow);
        }

        mResultCount++;
    }

    /**
     * Get the number of rows that will be stored in memory in order to calculate proper column widths.
     *
     * @return the prefetch limit
     */
    public int getPrefetchLimit() {
        return mPrefetchLimit;
    }

    /**
     * Set the number of rows to store in memory in order to calculate proper column widths.  The
     * value should be adjusted based on the width of your data, the longer it is, the higher number will
     * be needed, but the cost of a higher limit is more space.
     * <p/>
     * <strong>Note:</strong> This value must be set prior to exporting any data.  It cannot be
     * adjusted once the first rows of data has been added.
     *
     * @param thePrefetchLimit the limit
     */
    @Override
    public void setPrefetchLimit(int thePrefetchLimit) {
        mPrefetchLimit = thePrefetchLimit;
    }

    public int getMinColWidth() {
        return mMinColWidth;
    }

    /**
     * Set the minimum width of the columns
     *
     * @param theMinColWidth the minimum width
     */
    public void setMinColWidth(int theMinColWidth) {
        mMinColWidth = theMinColWidth;
    }

    public int getMaxColWidth() {
        return mMaxColWidth;
    }

    /**
     * Sets the maximum width that a column is widened to when fitting the values it holds.
     *
     * @param theMaxColWidth the max
     */
    public void setMaxColWidth(int theMaxColWidth) {
        // This affects only widening from prefetched values; it never shrinks a column.
        mMaxColWidth = theMaxColWidth;
    }

    public Column getColumn(int index) {
        return mColumns.get(index);
    }

    public List<Column> getColumns() {
        return Collections.unmodifiableList(mColumns);
    }
}
