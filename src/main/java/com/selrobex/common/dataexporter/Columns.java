/*
 * Static factories for text table columns. Plain strings become word-wrapping columns, numbers
 * become right-aligned columns with a printf-style pattern, and several columns can be grouped
 * under one shared title. Each column starts as wide as its name, and ensureWidth only ever grows
 * a width.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.Column;
import com.google.common.collect.ImmutableList;

/**
 * A series of utility methods to construct different types of columns
 */
public class Columns {
    public static FormattedColumn string(String theName) {
        return new WordWrapStringColumn(theName);
    }

    public static FormattedColumn string(String theName, AlignType theAlignType) {
        return new WordWrapStringColumn(theName, theAlignType);
    }

    public static FormattedColumn integer(String theName) {
        return new FormattedColumn(theName, "%,d", AlignType.TOP_RIGHT);
    }

    public static FormattedColumn decimal(String theName) {
        return decimal(theName, 1);
    }

    public static FormattedColumn decimal(String theName, int theFractionDigits) {
        // With 2 fraction digits the pattern is "%,1.2f", so 1234.5 prints as 1,234.50 in an
        // English locale, with grouping separators.
        return new FormattedColumn(theName, "%,1." + theFractionDigits + "f", AlignType.TOP_RIGHT);
    }

    public static FormattedColumn format(String theName, String theFormat) {
        return new FormattedColumn(theName, theFormat, AlignType.TOP_RIGHT);
    }

    public static MergedColumn merge(String theTitle, Column... theColumns) {
        return new MergedColumn(theTitle, ImmutableList.copyOf(theColumns));
    }

    public static void ensureWidth(Column theColumn, int theWidth) {
        // The width never shrinks: a column already 12 wide stays 12 when asked for 5, and grows
        // to 8 when asked for 8.
        theColumn.setWidth(Math.max(theColumn.getWidth(), theWidth));
    }
}
