/*
 * Header column whose title spans several underlying columns. Its width and theirs are reconciled
 * so the title lines up with the columns printed below it.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.Column;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public class MergedColumn extends FormattedColumn {
    private ImmutableList<Column> columns;

    public MergedColumn(String theName, Iterable<Column> theColumns) {
        super(theName, "%s", AlignType.TOP_CENTER);

        columns = ImmutableList.copyOf(theColumns);
        // An empty list is rejected because adjustWidth reads the last column.
        Preconditions.checkArgument(!columns.isEmpty(), "Merged columns cannot be empty");
    }

    public ImmutableList<Column> getColumns() {
        return columns;
    }

    public void adjustWidth() {
        // compute the total width occupied by the columns including the lines
        int aTotalMergedWidth = columns.stream().mapToInt(Column::getWidth).sum() // the width
            + 3 * (columns.size() - 1); // the border widths between each column

        // Three characters are counted for each border between columns. For widths 4 and 6 the
        // total is 4 + 6 + 3 = 13; if this title column is 16 wide, the last column grows by 3 to
        // 9, otherwise the title widens to 13.
        if (aTotalMergedWidth < getWidth()) {
            Column aLastColumn = columns.get(columns.size() - 1);
            aLastColumn.setWidth(aLastColumn.getWidth() + getWidth() - aTotalMergedWidth);
        }
        else {
            setWidth(aTotalMergedWidth);
        }
    }
}
