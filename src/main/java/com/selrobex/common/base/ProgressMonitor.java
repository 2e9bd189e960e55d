package com.selrobex.common.base;

import com.selrobex.common.timer.DurationFormat;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * <p>
 * Tracks the progress of a task towards a maximum and prints a line to an output each time the progress passes another
 * report interval, given in percent. The message format may use <code>#n</code> for the name of the task,
 * <code>#p</code> for the percentage done and <code>#t</code> for the time elapsed.
 * </p>
 */
public final class ProgressMonitor {
    private static final ProgressMonitor SILENT = new ProgressMonitor(new Builder(""));

    private final String mName;

    private final long mMaxProgress;

    /**
     * Where the lines are printed, <code>null</code> for a silent monitor.
     */
    private final PrintStream mOut;

    private final int mReportIntervalPercent;

    private final Supplier<String> mMessageFormat;

    private final long mStartTime = System.currentTimeMillis();

    private long mProgress;

    /**
     * The percentage at which the next line is printed.
     */
    private int mNextReportPercent;

    private boolean mStopped;

    private ProgressMonitor(final Builder theBuilder) {
        mName = theBuilder.mName;
        mMaxProgress = theBuilder.mMaxProgress;
        mOut = theBuilder.mOut == null ? null : new PrintStream(theBuilder.mOut, true);
        mReportIntervalPercent = Math.max(1, theBuilder.mReportIntervalPercent);
        mMessageFormat = theBuilder.mMessageFormat;
        mNextReportPercent = mReportIntervalPercent;
    }

    /**
     * @return a monitor which prints nothing.
     */
    public static ProgressMonitor silent() {
        return SILENT;
    }

    /**
     * @param theName the name of the task, printed for <code>#n</code>.
     * @return a new builder.
     */
    public static Builder builder(final String theName) {
        return new Builder(theName);
    }

    /**
     * Adds to the progress, printing a line if it passed the next report interval.
     *
     * @param theProgress the progress made.
     */
    public synchronized void increment(final long theProgress) {
        mProgress += theProgress;

        final int aPercent = percent();
        if (aPercent >= mNextReportPercent && !mStopped) {
            mNextReportPercent = (aPercent / mReportIntervalPercent + 1) * mReportIntervalPercent;
            print();
        }
    }

    /**
     * Prints the current progress.
     */
    public synchronized void print() {
        if (mOut != null) {
            mOut.println(mMessageFormat.get()
                                       .replace("#n", mName)
                                       .replace("#p", String.valueOf(percent()))
                                       .replace("#t", DurationFormat.LONG.format(System.currentTimeMillis() - mStartTime)));
        }
    }

    /**
     * Marks the task as done and prints the final progress once.
     */
    public synchronized void stop() {
        if (!mStopped) {
            mStopped = true;
            mProgress = Math.max(mProgress, mMaxProgress);
            print();
        }
    }

    /**
     * @return the percentage done; a task of unknown size counts as done.
     */
    private int percent() {
        return mMaxProgress <= 0 ? 100 : (int) Math.min(100, mProgress * 100 / mMaxProgress);
    }

    /**
     * Sets up a {@link ProgressMonitor}.
     */
    public static final class Builder {
        private final String mName;

        private long mMaxProgress;

        private OutputStream mOut;

        private int mReportIntervalPercent = 10;

        private Supplier<String> mMessageFormat = Suppliers.ofInstance("#n: #p% complete in #t");

        private Builder(final String theName) {
            mName = theName;
        }

        public Builder maxProgress(final long theMaxProgress) {
            mMaxProgress = theMaxProgress;
            return this;
        }

        public Builder output(final OutputStream theOut) {
            mOut = theOut;
            return this;
        }

        public Builder reportIntervalPercent(final int thePercent) {
            mReportIntervalPercent = thePercent;
            return this;
        }

        public Builder messageFormat(final Supplier<String> theFormat) {
            mMessageFormat = theFormat;
            return this;
        }

        public ProgressMonitor build() {
            return new ProgressMonitor(this);
        }
    }
}
