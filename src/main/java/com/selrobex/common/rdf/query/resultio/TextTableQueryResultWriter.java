/*
 * Renders SPARQL tuple results as a plain-text table drawn with +, - and | characters, registered
 * under a TEXT format when the class loads. startQueryResult seeds column widths from the variable
 * names. handleSolution buffers rows up to the prefetch limit and widens columns to fit their
 * formatted values. The first row past the limit, or endQueryResult if no such row arrives, caps
 * the widths, starts the exporter and flushes the buffer. Later rows stream straight to the
 * exporter, and endQueryResult finishes the table and can print a count and timing summary.
 */
package com.selrobex.common.rdf.query.resultio;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.output.texttable.TextTableExportOptions;
import com.brsanthu.dataexporter.output.texttable.TextTableExportStyle;
import com.brsanthu.dataexporter.output.texttable.TextTableWriter;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.collect.Lists;

import java.io.OutputStream;
import java.util.List;

import org.openrdf.model.Namespace;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriterFactory;
import org.openrdf.query.resultio.TupleQueryResultWriterRegistry;

/**
 * <p>
 * Produces an ASCII table view of a SPARQL result. NULL (unbound) values are output as empty fields. Results up to the
 * prefetch limit are buffered so the column widths can be computed before any rows are written.
 * </p>
 *
 */
public final class TextTableQueryResultWriter extends AbstractDataExporterQueryResultWriter {

    public static final TupleQueryResultFormat FORMAT = TupleQueryResultFormat.register("TEXT", "text/plain", "txt");

    public static final TupleQueryResultWriterFactory FACTORY = new TupleQueryResultWriterFactory() {
        public TupleQueryResultFormat getTupleQueryResultFormat() {
            return FORMAT;
        }

        @Override
        public TextTableQueryResultWriter getWriter(OutputStream theOut) {
            return new TextTableQueryResultWriter(theOut);
        }
    };

    /**
     * Each border and header hook calls printLine with the left, left-right, center, right-left
     * and right pieces of that row type plus its fill or cells, all read from the style built by
     * createStyle.
     */
    private static class FixedTextTableWriter extends TextTableWriter {
        public FixedTextTableWriter(TextTableExportOptions options, OutputStream out) {
            super(options, out);
        }

        protected void printTopBorder() {
            printLine(
                    getStyle().getTopLeftIntersection(),
                    getStyle().getTopLeftRightIntersection(),
                    getStyle().getTopCenterIntersection(),
                    getStyle().getTopRightLeftIntersection(),
                    getStyle().getTopRightIntersection(),
                    getStyle().getTopBorder()
            );
        }

        public void printTopDownBorder() {
            printLine(
                    getStyle().getTopDownLeftIntersection(),
                    getStyle().getTopDownLeftRightIntersection(),
                    getStyle().getTopDownCenterIntersection(),
                    getStyle().getTopDownRightLeftIntersection(),
                    getStyle().getTopDownRightIntersection(),
                    getStyle().getTopDownBorder()
            );
        }

        public void printBottomBorder() {
            printLine(
                    getStyle().getBottomLeftIntersection(),
            getStyle().getBottomLeftRightIntersection(),
            getStyle().getBottomCenterIntersection(),
            getStyle().getBottomRightLeftIntersection(),
            getStyle().getBottomRightIntersection(),
            getStyle().getBottomBorder()
            );
        }

        public void printHeaderCells(List<List<String>> headerLines) {
            printLine(
                    getStyle().getTopLeftDivider(),
                    getStyle().getTopLeftRightDivider(),
                    getStyle().getTopCenterDivider(),
                    getStyle().getTopRightLeftDivider(),
                    getStyle().getTopRightDivider(),
                    headerLines
            );
        }
    }

    /**
     * Set on the export options in createExporter and printed in place of unbound values, so a
     * single space leaves such cells looking blank.
     */
    private String mNullString = " ";
    private int mMinColWidth = 5;
    /**
     * Applied to every column when the widths are fixed: a column whose widest value is 120
     * characters is set to 80, while one whose widest is 30 stays at 30.
     */
    private int mMaxColWidth = 80;
    /**
     * handleSolution compares the running count with this value on every call, so it should be
     * changed only before the first solution arrives.
     */
    private int mPrefetchLimit = 1000;
    private boolean mShowSummary = true;
    private DurationFormat mTimeFormat = DurationFormat.LONG;
    /**
     * Set in the constructor or through setStartTime; the summary reports the milliseconds from
     * this value to endQueryResult.
     */
    private long mStartTime;
    private long mResultCount;
    /**
     * Holds the widest length seen for each column; it starts from the variable names and grows
     * only while rows are still being buffered.
     */
    private int[] mColWidth;
    private final List<Value[]> mPrefetchedRows = Lists.newArrayList();
    private PrefixMapping mPrefixMapping = new PrefixMapping();

    static {
        // Static initializers run in text order, so FORMAT and FACTORY are already set here, and
        // loading this class makes the writer findable through the registry.
        TupleQueryResultWriterRegistry.getInstance().add(FACTORY);
    }

    public TextTableQueryResultWriter(OutputStream theOut) {
        super(theOut, false, FORMAT);

        mStartTime = System.currentTimeMillis();
    }

    public int getMinColWidth() {
        return mMinColWidth;
    }

    /**
     * The minimum is read in startQueryResult, so it must be set before that call to have any
     * effect.
     */
    public void setMinColWidth(int theMinColWidth) {
        mMinColWidth = theMinColWidth;
    }

    public int getMaxColWidth() {
        return mMaxColWidth;
    }

    public void setMaxColWidth(int theMaxColWidth) {
        mMaxColWidth = theMaxColWidth;
    }

    public int getPrefetchLimit() {
        return mPrefetchLimit;
    }

    public void setPrefetchLimit(int thePrefetchLimit) {
        mPrefetchLimit = thePrefetchLimit;
    }

    public boolean isShowSummary() {
        return mShowSummary;
    }

    public void setShowSummary(boolean theShowSummary) {
        mShowSummary = theShowSummary;
    }

    public DurationFormat getTimeFormat() {
        return mTimeFormat;
    }

    public void setTimeFormat(DurationFormat theTimeFormat) {
        mTimeFormat = theTimeFormat;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long theStartTime) {
        mStartTime = theStartTime;
    }

    public void addNamespaces(Iterable<Namespace> theNamespaces) {
        for (Namespace aNamespace : theNamespaces) {
            mPrefixMapping.setMapping(aNamespace.getPrefix(), aNamespace.getName());
        }
    }

    public PrefixMapping getPrefixMapping() {
        return mPrefixMapping;
    }

    /**
     * The mapping is handed to every column in startQueryResult, so it must be replaced before
     * that call for the new mapping to be used.
     */
    public void setPrefixMapping(PrefixMapping thePrefixMapping) {
        mPrefixMapping = thePrefixMapping;
    }

    @Override
    public void startQueryResult(List<String> theSelectVars) throws TupleQueryResultHandlerException {
        super.startQueryResult(theSelectVars);

        mColWidth = new int[mColCount];
        for (int i = 0; i < mColCount; i++) {
            // Each width starts as the larger of the name length and the minimum: with the default
            // of 5, a variable s starts at 5 and one named description starts at 11.
            mColWidth[i] = Math.max(theSelectVars.get(i).length(), mMinColWidth);
        }

        for (int i = 0; i < mColCount; i++) {
            // Every column gets the prefix mapping before any row is formatted, so the widths
            // measured in prefetchResult use the same mapping.
            mColumns[i].setPrefixMapping(mPrefixMapping);
        }
    }

    /**
     * Handles a solution. Until the prefetch limit is reached, rows are buffered so the column widths can be computed
     * from them. Once the limit is reached the buffered rows are exported and later rows are streamed directly to the
     * exporter.
     *
     * @param theBinding the solution row.
     */
    @Override
    public void handleSolution(BindingSet theBinding) throws TupleQueryResultHandlerException {
        if (mResultCount < mPrefetchLimit) {
            prefetchResult(theBinding);
        } else {
            // Only the first row past the buffer triggers the flush. With a limit of 1000, the
            // 1001st row arrives with a count of 1000, exports the 1000 buffered rows, and is then
            // added itself.
            if (mResultCount == mPrefetchLimit) {
                exportPrefetchedResults();
            }

            for (int i = 0; i < mColCount; i++) {
                // mResult is refilled for each streamed row, and an unbound variable gives null
                // here, which prints as the null string.
                mResult[i] = theBinding.getValue(mSelectVars[i]);
            }

            mExporter.addRow(mResult);
        }

        mResultCount ++;
    }

    /**
     * Exports the prefetched solution rows if the query had no more results than the prefetch limit, then finishes the
     * table and prints the summary if enabled.
     */
    @Override
    public void endQueryResult() throws TupleQueryResultHandlerException {
        // A count at or below the limit means no row reached the streaming branch, so the buffer
        // has not been exported yet; exactly 1000 rows ends up here too. With zero rows the
        // exporter is still started before finishExporting.
        if (mResultCount <= mPrefetchLimit) {
            exportPrefetchedResults();
        }

        mExporter.finishExporting();

        if (mShowSummary) {
            long aTime = System.currentTimeMillis() - mStartTime;
            // %,d groups the digits, so 12345 results print as 12,345 in a locale that groups with
            // commas.
            mOut.format("%nQuery returned %,d results in %s%n", mResultCount, mTimeFormat.format(aTime));
        }
    }

    private void prefetchResult(BindingSet theBinding) {
        Value[] aRow = new Value[mColCount];
        for (int i = 0; i < mColCount; i++) {
            aRow[i] = theBinding.getValue(mSelectVars[i]);

            // Unbound values stay null in the row and leave the width unchanged.
            if (aRow[i] != null) {
                // Widths are measured on the column's formatted text rather than on the raw value.
                mColWidth[i] = Math.max(mColWidth[i], mColumns[i].format(aRow[i]).length());
            }
        }

        mPrefetchedRows.add(aRow);
    }

    private void exportPrefetchedResults() {
        for (int i = 0; i < mColCount; i++) {
            // The widths must be set before startExporting because the buffered rows go out right
            // after it. Neither caller runs this twice, since both compare the count with the
            // limit.
            mColumns[i].setWidth(Math.min(mMaxColWidth, mColWidth[i]));
        }

        startExporting();

        for (Value[] aRow : mPrefetchedRows) {
            mExporter.addRow(aRow);
        }
    }

    @Override
    protected DataExporter createExporter() {
        TextTableExportOptions aTableOptions = new TextTableExportOptions();
        aTableOptions.setNullString(mNullString);
        aTableOptions.setStyle(createStyle());

        // The exporter writes to mOut through the subclassed writer, using the single-space null
        // string and the ASCII style.
        return new DataExporter(new FixedTextTableWriter(aTableOptions, mOut)) {
        };
    }

    /**
     * Creates a new table style drawn with ASCII characters.
     *
     * @return a text symbol styler.
     */
    private TextTableExportStyle createStyle() {
        String aBorder = "-";
        String aIntersection = "+";
        String aDivider = "|";
        String aSpace = " ";

        // Outer pieces are two characters and inner joins are three, so a border reads +- at the
        // left, -+- between columns and -+ at the right. Cell rows use "| ", " | " and " |", which
        // keeps one space between each divider and its text.
        String aLeftIntersection = aIntersection + aBorder;
        String aCenterIntersection = aBorder + aIntersection + aBorder;
        String aRightIntersection = aBorder + aIntersection;

        String aLeftDivider = aDivider + aSpace;
        String aCenterDivider = aSpace + aDivider + aSpace;
        String aRightDivider = aSpace + aDivider;

        // The constructor gets the center intersection, the border fill twice and the center
        // divider. The setters below give the top, top-down, center and bottom rows their left and
        // right ends.
        TextTableExportStyle aStyle = new TextTableExportStyle(
            aCenterIntersection, aBorder, aBorder, aCenterDivider
        );

        aStyle.setTopLeftIntersection(aLeftIntersection);
        aStyle.setTopRightIntersection(aRightIntersection);
        aStyle.setTopLeftDivider(aLeftDivider);
        aStyle.setTopRightDivider(aRightDivider);

        aStyle.setTopDownLeftIntersection(aLeftIntersection);
        aStyle.setTopDownRightIntersection(aRightIntersection);

        aStyle.setCenterLeftDivider(aLeftDivider);
        aStyle.setCenterRightDivider(aRightDivider);

        aStyle.setBottomLeftIntersection(aLeftIntersection);
        aStyle.setBottomRightIntersection(aRightIntersection);
        return aStyle;
    }

    public TupleQueryResultFormat getTupleQueryResultFormat() {
        return FORMAT;
    }
}
