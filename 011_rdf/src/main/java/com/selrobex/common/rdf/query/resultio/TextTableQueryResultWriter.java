/*
 * Renders query results as a plain text table by giving rows to a TableExporter that writes to the
 * output stream. Once end is called, it prints how many results were written and the time elapsed
 * since the writer was built, or since the start time was last set. mOut and mExporter are
 * inherited fields. end is where the table is actually emitted, so it must follow the rows.
 */
package com.selrobex.common.rdf.query.resultio;

import com.brsanthu.dataexporter.DataExporter;
import com.selrobex.common.base.Options;
import com.selrobex.common.dataexporter.TableExporter;
import com.selrobex.common.timer.DurationFormat;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 *
 * A QueryResultWriter that writes out query results in a more human-readable (and lossy) text-based table format.
 *
 */
public class TextTableQueryResultWriter extends AbstractDataExporterQueryResultWriter {

	public static final QueryResultFormat FORMAT = QueryResultFormats.TEXT_TABLE;

	private boolean mShowSummary = true;

	private DurationFormat mTimeFormat = DurationFormat.LONG;

	/**
	 * Taken at construction, so the reported duration counts time spent before the first row
	 * unless setStartTime resets it.
	 */
	private long mStartTime = System.currentTimeMillis();

	public TextTableQueryResultWriter(OutputStream theOut, @Nonnull Options theOptions) {
		super(theOut, theOptions, FORMAT);
	}

	public boolean isShowSummary() {
		return mShowSummary;
	}

	public void setShowSummary(boolean theShowSummary) {
		mShowSummary = theShowSummary;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setStartTime(long theStartTime) {
		mStartTime = theStartTime;
	}

	@Override
	public void end() {
		// The count returned by output() is the figure shown in the summary line.
		long aResultCount = mExporter.output();

		if (mShowSummary) {
			long aTime = System.currentTimeMillis() - mStartTime;
			// %n puts a platform line separator before and after the summary. %,d groups digits,
			// so 12345 results print as "12,345" under an English default locale.
			mOut.format("%nQuery returned %,d results in %s%n", aResultCount, mTimeFormat.format(aTime));
		}
	}

	@Override
	protected DataExporter createExporter() {
		return new TableExporter(mOut);
	}

	DurationFormat getTimeFormat() {
		return mTimeFormat;
	}

	/**
	 * Factory that reports the TEXT_TABLE format and builds a new writer for each output stream,
	 * passing the options straight through.
	 */
	public static final class TextTableQueryResultWriterFactory implements QueryResultWriterFactory {

		@Nonnull
		public QueryResultFormat format() {
			return TextTableQueryResultWriter.FORMAT;
		}

		@Nonnull
		public QueryResultWriter create(@Nonnull OutputStream theOutputStream, @Nonnull Options theOptions) {
			return new TextTableQueryResultWriter(theOutputStream, theOptions);
		}
	}
}
