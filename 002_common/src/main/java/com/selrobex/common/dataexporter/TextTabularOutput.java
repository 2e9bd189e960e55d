/*
 * Lays out collected rows as a plain-text table with +, - and | borders, with each column
 * word-wrapped to a width measured from the data. The constructor and addRow track the longest
 * text in each column. output then builds one wrapped column per name from those widths, clamped
 * to the min and max settings, adds a writer with the custom style, and replays every stored row.
 * The width settings are read only when output runs, so set them before calling it.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.output.texttable.TextTableExportOptions;
import com.brsanthu.dataexporter.output.texttable.TextTableExportStyle;
import com.brsanthu.dataexporter.output.texttable.TextTableWriter;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class TextTabularOutput extends AbstractTabularOutput {

    /**
     * Each override passes printLine the style's left, left-right, center, right-left and right
     * pieces, plus the fill, for its line: the top border, the separator below the header, the
     * bottom border and the header row.
     */
    private static class FixedTextTableWriter extends TextTableWriter {
        public FixedTextTableWriter(TextTableExportOptions options, OutputStream out) {
            super(options, out);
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

    private String mNullString = "";
    private int mMinColWidth = 5;
    private int mMaxColWidth = 80;
    private int[] mColWidth;


    public TextTabularOutput(OutputStream theOut, String[] theColNames) {
        super(theOut, theColNames);
        mColWidth = new int[theColNames.length];
        // Widths start at the header lengths, so a column is never narrower than its name before
        // clamping; for example, "Name" starts at 4 and then the minimum of 5 applies.
        for (int i = 0; i < theColNames.length; i++) {
            mColWidth[i] = theColNames[i].length();
        }
    }

    @Override
    public void addRow(Object... theData) {
        super.addRow(theData);
        for (int i = 0; i < theData.length; i++) {
            // Only non-null cells count toward the width. An empty string becomes a single space,
            // giving it width 1. The index follows the position in the row, so cell i widens
            // column i.
            if (theData[i] != null) {
                if (theData[i].toString().isEmpty()) {
                    theData[i] = " ";
                }
                mColWidth[i] = Math.max(mColWidth[i], theData[i].toString().length());
            }
        }
    }

    @Override
    protected Column createColumn(String theName, boolean theShouldEscape) {
        // The width is looked up by name, so if column names repeat, every one of them gets the
        // first matching column's width.
        int i = Arrays.asList(getColNames()).indexOf(theName);
        // Widths are at least mMinColWidth and capped at mMaxColWidth; with the default of 80, a
        // 120-character value gives an 80-wide wrapped column.
        return new WordWrapStringColumn(theName, Math.min(mMaxColWidth, Math.max(mMinColWidth, mColWidth[i])), AlignType.TOP_LEFT);
    }

    /**
     * The text based writer doesn't deal with word-wrap and multi-line text correctly, so,
     * make sure to set the column widths using {@link #setMaxColWidth(int)}.
     */
    @Override
    public void output() {
        DataExporter aExporter = createExporter();

        // createColumn reads the current min and max widths here, so changing them after output
        // has run only affects a later call.
        for (String aColName : getColNames()) {
            aExporter.addColumns(new Column[]{createColumn(aColName, false)});
        }

        aExporter.startExporting();

        for (Object[] aRow : getRows()) {
            aExporter.addRow(aRow);
        }

        aExporter.finishExporting();
    }

    public int getMinColWidth() {
        return mMinColWidth;
    }

    public void setMinColWidth(int theMinColWidth) {
        mMinColWidth = theMinColWidth;
    }

    public int getMaxColWidth() {
        return mMaxColWidth;
    }

    public void setMaxColWidth(int theMaxColWidth) {
        mMaxColWidth = theMaxColWidth;
    }

    @Override
    protected DataExporter createExporter() {
        TextTableExportOptions aTableOptions = new TextTableExportOptions();
        // Null cells print as the empty string held in mNullString.
        aTableOptions.setNullString(mNullString);
        aTableOptions.setStyle(createStyle());

        return new DataExporter(new FixedTextTableWriter(aTableOptions, getOut())) {
        };
    }

    private TextTableExportStyle createStyle() {
        String aBorder = "-";
        String aIntersection = "+";
        String aDivider = "|";
        String aSpace = " ";

        //NOTE: Make sure that the L or R lengths are equal to the center lengths otherwise
        //  the table starts to look off
        String aLeftIntersection = aIntersection + aBorder;
        // With a one-character column width, a border reads "+-" + "-" + "-+-" + "-" + "-+" =
        // "+---+---+" and a row reads "| " + "a" + " | " + "b" + " |" = "| a | b |", so the two
        // lines have the same length.
        String aCenterIntersection = aBorder + aIntersection + aBorder;
        String aRightIntersection = aBorder + aIntersection;
        String aLeftDivider = aDivider + aSpace;
        String aCenterDivider = aSpace + aDivider + aSpace;
        String aRightDivider = aSpace + aDivider;

        TextTableExportStyle aStyle = new TextTableExportStyle(aCenterIntersection, aBorder, aBorder, aCenterDivider);
        aStyle.setTopLeftIntersection(aLeftIntersection);
        aStyle.setTopRightIntersection(aRightIntersection);
        aStyle.setTopLeftDivider(aLeftDivider);
        aStyle.setTopRightDivider(aRightDivider);

        // The header separator and the data rows use the same outer pieces, so every line comes
        // out the same width.
        aStyle.setTopDownLeftIntersection(aLeftIntersection);
        aStyle.setTopDownRightIntersection(aRightIntersection);
        aStyle.setCenterLeftDivider(aLeftDivider);
        aStyle.setCenterRightDivider(aRightDivider);

        aStyle.setBottomLeftIntersection(aLeftIntersection);
        aStyle.setBottomRightIntersection(aRightIntersection);

        return aStyle;
    }
}
