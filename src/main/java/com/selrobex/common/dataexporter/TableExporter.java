/*
 * Writes rows to an output stream as a plain text table drawn with "-", "+" and "|", with null
 * cells left empty. The exporter passes a FixedTextTableWriter to its parent. That writer takes
 * its options from createOptions, and createOptions takes its characters from createStyle.
 * FixedTextTableWriter's overrides draw the top border, the border under the header, the bottom
 * border and the header row from the style's left, left-right, center, right-left and right
 * pieces.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.output.texttable.TextTableExportOptions;
import com.brsanthu.dataexporter.output.texttable.TextTableExportStyle;
import com.brsanthu.dataexporter.output.texttable.TextTableWriter;

import java.io.OutputStream;
import java.util.List;

/**
 * Exports rows as a plain text table drawn with ASCII characters, null values as empty cells.
 */
public class TableExporter extends DataExporter {

    public static class FixedTextTableWriter extends TextTableWriter {
        public FixedTextTableWriter(OutputStream out) {
            // createOptions is static, so it can run inside the super call before the writer
            // exists, and each writer gets its own options and style.
            super(createOptions(), out);
        }

        protected void printTopBorder() {
            printLine(getStyle().getTopLeftIntersection(), getStyle().getTopLeftRightIntersection(), getStyle().getTopCenterIntersection(), getStyle().getTopRightLeftIntersection(), getStyle().getTopRightIntersection(), getStyle().getTopBorder());
        }

        public void printTopDownBorder() {
            printLine(getStyle().getTopDownLeftIntersection(), getStyle().getTopDownLeftRightIntersection(), getStyle().getTopDownCenterIntersection(), getStyle().getTopDownRightLeftIntersection(), getStyle().getTopDownRightIntersection(), getStyle().getTopDownBorder());
        }

        public void printBottomBorder() {
            printLine(getStyle().getBottomLeftIntersection(), getStyle().getBottomLeftRightIntersection(), getStyle().getBottomCenterIntersection(), getStyle().getBottomRightLeftIntersection(), getStyle().getBottomRightIntersection(), getStyle().getBottomBorder());
        }

        public void printHeaderCells(List<List<String>> headerLines) {
            printLine(getStyle().getTopLeftDivider(), getStyle().getTopLeftRightDivider(), getStyle().getTopCenterDivider(), getStyle().getTopRightLeftDivider(), getStyle().getTopRightDivider(), headerLines);
        }
    }

    private final OutputStream mOut;

    public TableExporter(OutputStream theOut) {
        // The writer prints straight to theOut, and mOut keeps the same stream so getOut can
        // return it.
        super(new FixedTextTableWriter(theOut));

        mOut = theOut;
    }

    /**
     * The stream the table is written to.
     */
    public OutputStream getOut() {
        return mOut;
    }

    private static TextTableExportOptions createOptions() {
        TextTableExportOptions aTableOptions = new TextTableExportOptions();
        // Null values print as an empty cell rather than as a word.
        aTableOptions.setNullString("");
        aTableOptions.setStyle(createStyle());

        return aTableOptions;
    }

    private static TextTableExportStyle createStyle() {
        String aBorder = "-";
        String aIntersection = "+";
        String aDivider = "|";
        String aSpace = " ";

        //NOTE: Make sure that the L or R lengths are equal to the center lengths otherwise
        //  the table starts to look off
        String aLeftIntersection = aIntersection + aBorder;
        // Each center piece is three characters wide ("-+-" and " | "), and each outer piece two
        // ("+-" and "| "). So a border row and a cell row stay the same width column for column.
        String aCenterIntersection = aBorder + aIntersection + aBorder;
        String aRightIntersection = aBorder + aIntersection;
        String aLeftDivider = aDivider + aSpace;
        String aCenterDivider = aSpace + aDivider + aSpace;
        String aRightDivider = aSpace + aDivider;

        // The setters below replace the outer pieces of the top, top-down and bottom borders and
        // of the top and center rows.
        TextTableExportStyle aStyle = new TextTableExportStyle(aCenterIntersection, aBorder, aBorder, aCenterDivider);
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
}
