package com.selrobex.common.timer;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Formats a duration given in milliseconds for people to read.
 * </p>
 */
public enum DurationFormat {
    /**
     * Every unit that is not zero, written out: <code>1 hour 2 minutes 3 seconds 45 milliseconds</code>.
     */
    LONG;

    private static final TimeUnit[] UNITS = { TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS, TimeUnit.MILLISECONDS };

    private static final String[] NAMES = { "day", "hour", "minute", "second", "millisecond" };

    /**
     * @param theMillis the duration in milliseconds.
     * @return the formatted duration.
     */
    public String format(final long theMillis) {
        StringBuilder aBuilder = new StringBuilder();
        long aRest = theMillis;

        for (int i = 0; i < UNITS.length; i++) {
            long aMillisPerUnit = UNITS[i].toMillis(1);
            long aCount = aRest / aMillisPerUnit;
            aRest -= aCount * aMillisPerUnit;

            // the last unit is always written when nothing else was, so zero reads "0 milliseconds"
            if (aCount != 0 || (i == UNITS.length - 1 && aBuilder.length() == 0)) {
                if (aBuilder.length() > 0) {
                    aBuilder.append(' ');
                }
                aBuilder.append(aCount).append(' ').append(NAMES[i]).append(aCount == 1 ? "" : "s");
            }
        }

        return aBuilder.toString();
    }
}
