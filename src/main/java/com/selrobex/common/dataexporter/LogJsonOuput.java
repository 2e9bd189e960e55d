package com.selrobex.common.dataexporter;

import com.google.common.collect.Lists;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes each row as one JSON object per line, keyed by column name. The first rows, up to the
 * prefetch limit, are held in memory, and later rows are printed as they arrive.
 */
public class LogJsonOuput implements LogOutputter {
    private final List<String> mColumns;
    private final List<Object[]> mPrefetchedRows;
    private PrintStream mOut;

    private int mPrefetchLimit = 1000;
    private long mResultCount;

    public LogJsonOuput(PrintStream theOut, List<String> theColNames) {
        mOut = theOut;
        mColumns = theColNames;
        mPrefetchedRows = Lists.newArrayList();
    }

    @Override
    public long output() {
        // Buffered rows are printed here only if they were never flushed by addRow. With exactly
        // the limit of rows, the flush has not happened yet, so this prints them; with more rows,
        // they were already printed.
        if (mResultCount <= mPrefetchLimit) {
            // results did not break the prefetch limit, print during finish
            exportPrefetchedResults();
        }

        return mResultCount;
    }

    private void prefetchResult(Object... theRow) {
        // The row is copied so the caller can reuse its array after addRow returns.
        mPrefetchedRows.add(Arrays.copyOf(theRow, theRow.length));
    }

    private void printRow(Object... theRow) {
        JSONObject aJson = new JSONObject();
        for (int aCurColIdx = 0; aCurColIdx < theRow.length; aCurColIdx++) {
            try {
                // Values are matched to column names by position, so a row's order must follow the
                // column list.
                aJson.put(mColumns.get(aCurColIdx), theRow[aCurColIdx]);
            }
            catch (JSONException aEx) {
                // A checked JSON failure is rethrown unchecked, which aborts the row.
                throw new RuntimeException(aEx);
            }
        }

        mOut.println(aJson.toString());
    }

    private void exportPrefetchedResults() {
        for (Object[] aRow : mPrefetchedRows) {
            printRow(aRow);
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
            // The buffer is flushed once, when the row after the limit arrives, and before that
            // row is printed, so the output keeps insertion order.
            if (mResultCount == mPrefetchLimit) {
                // if we just finished prefetching, write those.
                exportPrefetchedResults();
            }

            printRow(theRow);
        }

        mResultCount++;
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
}
