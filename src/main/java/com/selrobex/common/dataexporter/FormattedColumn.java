/*
 * Column that renders each cell with a String.format pattern. A null value renders as an empty
 * string, and when formatting throws, the value's toString is used instead.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;

public class FormattedColumn extends Column {
    private final String format;

    public FormattedColumn(String theName, String theFormat, AlignType theAlign) {
        super(theName, theName.length(), theAlign);

        format = theFormat;
    }

    @Override
    public int getMaxRowHeight(CellDetails theCellDetails) {
        // The row height is the number of width-sized lines the formatted text fills: 25
        // characters in a column 10 wide gives ceil(2.5) = 3.
        return (int) Math.ceil(((float) format(theCellDetails).length()) / getWidth());
    }

    @Override
    public String format(CellDetails theCellDetails) {
        Object aValue = theCellDetails.getCellValue();

        if (aValue == null) {
            return "";
        }

        try {
            return String.format(format, aValue);
        }
        catch (Exception e) {
            // likely it was a format mismatch, return raw value
            return aValue.toString();
        }
    }
}
