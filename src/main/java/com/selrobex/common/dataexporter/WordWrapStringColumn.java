/*
 * String column that word-wraps cell text to the column width. It splits first on the platform
 * line separator, then wraps any line that is too long, and pads every line to the full width
 * according to the alignment. getMaxRowHeight counts the lines this produces, and align adds blank
 * lines up to the row height, so both rely on the same splitting.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.CellDetails;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.text.WordUtils;

public class WordWrapStringColumn extends FormattedColumn {
    private static final String NEWLINE = SystemUtils.LINE_SEPARATOR;

    public WordWrapStringColumn(String theName) {
        this(theName, AlignType.TOP_LEFT);
    }

    public WordWrapStringColumn(String theName, AlignType theAlign) {
        super(theName, "%s", theAlign);
    }

    /**
     * The filler argument is not used, because splitToLines already pads each line to the column
     * width.
     */
    public List<String> align(CellDetails theCellDetails, String theCellValue, String theFiller) {
        return alignLines(theCellDetails, theCellValue);
    }

    @Override
    public int getMaxRowHeight(CellDetails theCellDetails) {
        String aCellValue = format(theCellDetails);

        List<String> aLines = splitToLines(theCellDetails, aCellValue);

        return aLines.size();
    }

    private List<String> alignLines(CellDetails theCellDetails, String theCellValue) {
        List<String> aLines = splitToLines(theCellDetails, theCellValue);

        final int aColWidth = theCellDetails.getColumn().getWidth();
        final int aRowHeight = theCellDetails.getRowHeight();
        final String aEmptyLine = Strings.repeat(" ", aColWidth);

        // Missing lines are filled with spaces of the column width, so a 2-line cell in a 4-line
        // row gets 2 blank lines.
        for (int aCurLineIdx = aLines.size(); aCurLineIdx < aRowHeight; aCurLineIdx++) {
            aLines.add(aEmptyLine);
        }

        return aLines;
    }

    private List<String> splitToLines(CellDetails theCellDetails, String theCellValue) {
        List<String> aLines = Lists.newArrayList();

        final int aColWidth = theCellDetails.getColumn().getWidth();

        for (String aLine : Splitter.on(NEWLINE).split(theCellValue)) {
            // see if the length of the line is larger
            if (aLine.length() < aColWidth) {
                aLines.add(padLine(aLine, aColWidth));
                continue;
            }

            // Passing true breaks words longer than the width, so a 12-letter word in a column 5
            // wide becomes lines of 5, 5 and 2 characters.
            String aWordWrap = WordUtils.wrap(aLine, aColWidth, SystemUtils.LINE_SEPARATOR, true);

            for (String aWrappedLine : Splitter.on(NEWLINE).splitToList(aWordWrap)) {
                aLines.add(padLine(aWrappedLine, aColWidth));
            }
        }

        return aLines;
    }

    private String padLine(String theLine, int theWidth) {
        AlignType aAlignType = getAlign();

        // Left alignment pads on the right, right alignment pads on the left, and any other
        // alignment centers the text.
        if (aAlignType.isLeft()) {
            return StringUtils.rightPad(theLine, theWidth);
        }
        else if (aAlignType.isRight()) {
            return StringUtils.leftPad(theLine, theWidth);
        }
        else {
            return StringUtils.center(theLine, theWidth);
        }
    }
}
