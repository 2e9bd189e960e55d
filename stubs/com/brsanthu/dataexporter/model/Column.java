/*
 * A small replacement of the data-exporter library, written for this project from its callers
 * here; only the members they call.
 */
package com.brsanthu.dataexporter.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A column of a table: its name, its width in characters (borders not counted) and how its cells
 * are aligned. Subclasses format the values and say how many lines a value needs.
 */
public abstract class Column {
    private final String mName;
    private final AlignType mAlign;
    private int mWidth;

    public Column(String theName, int theWidth, AlignType theAlign) {
        mName = theName;
        mWidth = theWidth;
        mAlign = theAlign;
    }

    public String getName() {
        return mName;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int theWidth) {
        mWidth = theWidth;
    }

    public AlignType getAlign() {
        return mAlign;
    }

    /**
     * The number of lines that the cell's value needs at this column's width.
     */
    public abstract int getMaxRowHeight(CellDetails theCellDetails);

    /**
     * The cell's value as text.
     */
    public abstract String format(CellDetails theCellDetails);

    /**
     * Cuts the text into pieces of the column's width, places each piece on a line of that width
     * by the alignment, filled with theFiller, and adds filled lines up to the row's height.
     */
    public List<String> align(CellDetails theCellDetails, String theCellValue, String theFiller) {
        List<String> aLines = new ArrayList<>();
        int aWidth = Math.max(1, mWidth);

        for (int aStart = 0; aStart < theCellValue.length() || aLines.isEmpty(); aStart += aWidth) {
            String aPiece = theCellValue.substring(aStart, Math.min(theCellValue.length(), aStart + aWidth));

            if (mAlign.isLeft()) {
                aLines.add(StringUtils.rightPad(aPiece, mWidth, theFiller));
            }
            else if (mAlign.isRight()) {
                aLines.add(StringUtils.leftPad(aPiece, mWidth, theFiller));
            }
            else {
                aLines.add(StringUtils.center(aPiece, mWidth, theFiller));
            }
        }

        while (aLines.size() < theCellDetails.getRowHeight()) {
            aLines.add(StringUtils.repeat(theFiller, mWidth));
        }

        return aLines;
    }
}
