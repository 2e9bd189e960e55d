/*
 * A small replacement of the data-exporter library, written for this project from its callers
 * here; only the members they call.
 */
package com.brsanthu.dataexporter.output.texttable;

import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.Table;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes a table as text: the header between two border lines, each row as many lines as its
 * tallest cell needs, and a bottom border. Subclasses say which pieces of the style draw the
 * borders and the header.
 */
public abstract class TextTableWriter {
    private final TextTableExportOptions mOptions;
    private final PrintStream mOut;
    private Table mTable = new Table();

    public TextTableWriter(TextTableExportOptions theOptions, OutputStream theOut) {
        mOptions = theOptions;
        mOut = new PrintStream(theOut);
    }

    public TextTableExportStyle getStyle() {
        return mOptions.getStyle();
    }

    protected abstract void printTopBorder();

    public abstract void printTopDownBorder();

    public abstract void printBottomBorder();

    public abstract void printHeaderCells(List<List<String>> theHeaderLines);

    /**
     * Writes the top border, the column names fitted to each width and the border under them. The
     * table's columns are the ones the later rows are written in.
     */
    public void writeHeader(Table theTable) {
        mTable = theTable;

        List<List<String>> aHeaderLines = new ArrayList<>();
        for (Column aColumn : theTable.getColumns()) {
            CellDetails aCell = new CellDetails();
            aCell.setColumn(aColumn);
            aHeaderLines.add(aColumn.align(aCell, aColumn.getName(), " "));
        }

        printTopBorder();
        printHeaderCells(aHeaderLines);
        printTopDownBorder();
        mOut.flush();
    }

    /**
     * Writes a row as high as its tallest cell; a null value is written as the null string.
     */
    public void writeRow(Object... theRow) {
        List<Column> aColumns = mTable.getColumns();
        List<CellDetails> aCells = new ArrayList<>();
        int aRowHeight = 1;

        for (int aColIdx = 0; aColIdx < aColumns.size(); aColIdx++) {
            CellDetails aCell = new CellDetails();
            aCell.setColumn(aColumns.get(aColIdx));
            aCell.setCellValue(theRow[aColIdx]);
            aCells.add(aCell);

            aRowHeight = Math.max(aRowHeight, aCell.getColumn().getMaxRowHeight(aCell));
        }

        List<List<String>> aLines = new ArrayList<>();
        for (CellDetails aCell : aCells) {
            aCell.setRowHeight(aRowHeight);

            String aText = aCell.getCellValue() == null
                           ? mOptions.getNullString()
                           : aCell.getColumn().format(aCell);
            aLines.add(aCell.getColumn().align(aCell, aText, " "));
        }

        printLine(getStyle().getCenterLeftDivider(), getStyle().getCenterDivider(), getStyle().getCenterDivider(), getStyle().getCenterDivider(), getStyle().getCenterRightDivider(), aLines);
    }

    /**
     * Writes the bottom border and flushes.
     */
    public void finish() {
        printBottomBorder();
        mOut.flush();
    }

    /**
     * Prints a border line: theBorder repeated over each column's width, joined by the given
     * intersections.
     */
    protected void printLine(String theLeft, String theLeftRight, String theCenter, String theRightLeft, String theRight, String theBorder) {
        printLine(theLeft, theLeftRight, theCenter, theRightLeft, theRight, aColIdx -> StringUtils.repeat(theBorder, mTable.getColumns().get(aColIdx).getWidth()));
    }

    /**
     * Prints the lines of cells, one list of lines a column, joined by the given dividers; a cell
     * with fewer lines than the others is blank below.
     */
    protected void printLine(String theLeft, String theLeftRight, String theCenter, String theRightLeft, String theRight, List<List<String>> theCells) {
        int aHeight = theCells.stream().mapToInt(List::size).max().orElse(0);

        for (int aLineIdx = 0; aLineIdx < aHeight; aLineIdx++) {
            final int aLine = aLineIdx;
            printLine(theLeft, theLeftRight, theCenter, theRightLeft, theRight, aColIdx -> aLine < theCells.get(aColIdx).size()
                                                                                          ? theCells.get(aColIdx).get(aLine)
                                                                                          : StringUtils.repeat(' ', mTable.getColumns().get(aColIdx).getWidth()));
        }
    }

    /**
     * The piece after the first column is theLeftRight, the one before the last column
     * theRightLeft, and the others theCenter.
     */
    private void printLine(String theLeft, String theLeftRight, String theCenter, String theRightLeft, String theRight, IntFunction<String> theCell) {
        int aColCount = mTable.getColumns().size();
        StringBuilder aLine = new StringBuilder(theLeft);

        for (int aColIdx = 0; aColIdx < aColCount; aColIdx++) {
            if (aColIdx == 1) {
                aLine.append(theLeftRight);
            }
            else if (aColIdx > 1) {
                aLine.append(aColIdx == aColCount - 1 ? theRightLeft : theCenter);
            }

            aLine.append(theCell.apply(aColIdx));
        }

        mOut.println(aLine.append(theRight));
    }
}
