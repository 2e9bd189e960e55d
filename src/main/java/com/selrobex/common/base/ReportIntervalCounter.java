package com.selrobex.common.base;

import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * Counts events from any number of threads and tells when the count passes another multiple of the report interval.
 * </p>
 */
public final class ReportIntervalCounter {
    /**
     * The number of events between two reports.
     */
    private final long mInterval;

    private final AtomicLong mCount = new AtomicLong();

    private final long mStartTime = System.currentTimeMillis();

    /**
     * @param theInterval the number of events between two reports.
     */
    public ReportIntervalCounter(final long theInterval) {
        mInterval = theInterval;
    }

    /**
     * Adds to the count.
     *
     * @param theCount the number of new events.
     * @return <code>true</code> if the count passed a multiple of the interval, i.e. a report is due.
     */
    public boolean increment(final long theCount) {
        final long aBefore = mCount.getAndAdd(theCount);

        return aBefore / mInterval != (aBefore + theCount) / mInterval;
    }

    /**
     * @return the number of events counted so far.
     */
    public long getCount() {
        return mCount.get();
    }

    /**
     * @return the milliseconds since this counter was created.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - mStartTime;
    }
}
