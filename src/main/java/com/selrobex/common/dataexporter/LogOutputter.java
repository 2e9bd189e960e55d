package com.selrobex.common.dataexporter;

/**
 * Callers add every row and then call output() once to write whatever is still buffered.
 */
public interface LogOutputter {
    /**
     * Finishes the export and returns the number of rows that were added.
     */
    long output();

    /**
     * Add a row of data to this table.  The number of data items <b>must</b> match the number of defined columns.
     *
     * @param theRow the row of data
     */
    void addRow(Object... theRow);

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
    void setPrefetchLimit(int thePrefetchLimit);
}
