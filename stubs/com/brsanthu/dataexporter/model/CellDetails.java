/*
 * A small replacement of the data-exporter library, written for this project from its callers
 * here; only the members they call.
 */
package com.brsanthu.dataexporter.model;

/**
 * One cell being written: its column, its value and the height of its row in lines.
 */
public class CellDetails {
    private Column mColumn;
    private Object mCellValue;
    private int mRowHeight;

    public Column getColumn() {
        return mColumn;
    }

    public void setColumn(Column theColumn) {
        mColumn = theColumn;
    }

    public Object getCellValue() {
        return mCellValue;
    }

    public void setCellValue(Object theCellValue) {
        mCellValue = theCellValue;
    }

    public int getRowHeight() {
        return mRowHeight;
    }

    public void setRowHeight(int theRowHeight) {
        mRowHeight = theRowHeight;
    }
}
