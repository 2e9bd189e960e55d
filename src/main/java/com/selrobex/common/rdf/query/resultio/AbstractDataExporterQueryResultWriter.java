package com.selrobex.common.rdf.query.resultio;

import com.brsanthu.dataexporter.DataExporter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultFormat;
import org.openrdf.query.resultio.QueryResultWriterBase;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;

/**
 * <p>
 * Base of a {@link TupleQueryResultWriter} which writes the results through a {@link DataExporter}, one column for
 * each variable of the query.
 * </p>
 */
public abstract class AbstractDataExporterQueryResultWriter extends QueryResultWriterBase implements TupleQueryResultWriter {

    /**
     * The stream the results are written to.
     */
    protected final PrintStream mOut;

    /**
     * Whether the exporter starts, writing the header, as soon as the variables are known; otherwise the subclass
     * calls {@link #startExporting()}.
     */
    private final boolean mStartExporting;

    private final TupleQueryResultFormat mFormat;

    protected DataExporter mExporter;

    protected int mColCount;

    protected String[] mSelectVars;

    protected ValueColumn[] mColumns;

    /**
     * The row being written, one value a column.
     */
    protected Value[] mResult;

    protected AbstractDataExporterQueryResultWriter(final OutputStream theOut, final boolean theStartExporting, final TupleQueryResultFormat theFormat) {
        mOut = new PrintStream(theOut);
        mStartExporting = theStartExporting;
        mFormat = theFormat;
    }

    /**
     * @return the exporter the results are written through.
     */
    protected abstract DataExporter createExporter();

    /**
     * Writes the header of the table with the widths the columns have now.
     */
    protected void startExporting() {
        mExporter.startExporting();
    }

    @Override
    public void startQueryResult(final List<String> theSelectVars) throws TupleQueryResultHandlerException {
        mSelectVars = theSelectVars.toArray(new String[0]);
        mColCount = mSelectVars.length;
        mResult = new Value[mColCount];
        mColumns = new ValueColumn[mColCount];
        for (int i = 0; i < mColCount; i++) {
            mColumns[i] = new ValueColumn(mSelectVars[i]);
        }

        mExporter = createExporter();
        mExporter.addColumns(mColumns);

        if (mStartExporting) {
            startExporting();
        }
    }

    @Override
    public TupleQueryResultFormat getTupleQueryResultFormat() {
        return mFormat;
    }

    @Override
    public QueryResultFormat getQueryResultFormat() {
        return getTupleQueryResultFormat();
    }

    @Override
    public void handleBoolean(final boolean theValue) {
        throw new UnsupportedOperationException("Cannot handle boolean results");
    }

    @Override
    public void handleLinks(final List<String> theLinks) {
        // links are not written.
    }

    @Override
    public void handleNamespace(final String thePrefix, final String theURI) {
        // namespaces are not written.
    }

    @Override
    public void startDocument() {
        // nothing to write.
    }

    @Override
    public void handleStylesheet(final String theURL) {
        // a text table has no stylesheet.
    }

    @Override
    public void startHeader() {
        // the header is written with the first rows.
    }

    @Override
    public void endHeader() {
        // the header is written with the first rows.
    }
}
