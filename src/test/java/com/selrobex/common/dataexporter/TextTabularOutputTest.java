/*
 * Tests TextTabularOutput's text tables with exact output. It checks column widths taken from the
 * widest value within a minimum and a maximum, word wrapping, widths fixed after the prefetch
 * limit, and formatting and alignment of number columns. It also covers nulls, merged column
 * titles over their children, and the rejection of bad rows and of merges outside TableExporter.
 */
package com.selrobex.common.dataexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.brsanthu.dataexporter.DataExporter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextTabularOutputTest {
    private static Locale sLocale;

    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    @BeforeClass
    public static void useEnglishNumbers() {
        sLocale = Locale.getDefault();
        // The US locale makes the grouping and decimal marks "1,234,567" and "0.50" on any
        // machine; the old default is restored after the class.
        Locale.setDefault(Locale.US);
    }

    @AfterClass
    public static void restoreLocale() {
        Locale.setDefault(sLocale);
    }

    private static String lines(String... theLines) {
        // Every expected line ends with the platform separator, including the last one.
        return String.join(System.lineSeparator(), theLines) + System.lineSeparator();
    }

    @Test
    public void plainColumnsAreSizedToTheWidestValueWithinMinAndMax() {
        TextTabularOutput aTable = new TextTabularOutput(mOut, "id", "name");
        // With a maximum of 8, "Bartholomew Smith" is cut inside the long word ("Bartholo", "mew")
        // and at the space ("Smith"). The id column still takes five characters, a minimum width,
        // though its values are narrower.
        aTable.setMaxColWidth(8);
        aTable.addRow("1", "Ann");
        aTable.addRow("22", "Bartholomew Smith");

        assertEquals(2, aTable.output());
        assertEquals(lines("+-------+----------+",
                           "| id    | name     |",
                           "+-------+----------+",
                           "| 1     | Ann      |",
                           "| 22    | Bartholo |",
                           "|       | mew      |",
                           "|       | Smith    |",
                           "+-------+----------+"), mOut.toString());
    }

    @Test
    public void rowsPastThePrefetchLimitPrintInOrderWrappedToTheFixedWidths() {
        TextTabularOutput aTable = new TextTabularOutput(mOut, "word");
        // Widths are fixed from the first two rows only, at the five-character minimum, so the
        // later "three four" wraps at its space instead of widening the column.
        aTable.setPrefetchLimit(2);
        aTable.addRow("one");
        aTable.addRow("two");
        aTable.addRow("three four");

        assertEquals(3, aTable.output());
        assertEquals(lines("+-------+",
                           "| word  |",
                           "+-------+",
                           "| one   |",
                           "| two   |",
                           "| three |",
                           "| four  |",
                           "+-------+"), mOut.toString());
    }

    @Test
    public void columnsFormatWrapAndPrintNullsAsTheNullString() {
        FormattedColumn aHex = Columns.format("hex", "%x");
        Columns.ensureWidth(aHex, 6);
        // A later, smaller ensureWidth does not shrink the column; the hex column stays 6 wide.
        Columns.ensureWidth(aHex, 2);
        // The string column aligns left, while the integer, decimal and format columns align
        // right.
        TextTabularOutput aTable = new TextTabularOutput(mOut, Columns.string("note"), Columns.integer("count"), Columns.decimal("ratio", 2), aHex);
        aTable.setMaxColWidth(10);
        // 0.5 with two decimals prints "0.50", and 255 through %x prints "ff".
        aTable.addRow("a note that is too long", 1234567, 0.5, 255);
        // Nulls print as blank cells, 12.345 rounds to "12.35", and the string "n/a" in the hex
        // column prints as given.
        aTable.addRow(null, null, 12.345, "n/a");

        aTable.output();
        assertEquals(lines("+------------+-----------+-------+--------+",
                           "| note       |     count | ratio |    hex |",
                           "+------------+-----------+-------+--------+",
                           "| a note     | 1,234,567 |  0.50 |     ff |",
                           "| that is    |           |       |        |",
                           "| too long   |           |       |        |",
                           "|            |           | 12.35 |    n/a |",
                           "+------------+-----------+-------+--------+"), mOut.toString());
    }

    @Test
    public void mergedColumnTitleIsPrintedAboveItsChildrenToTheTablesStream() {
        // The merged "size" title is centred in its own header row and spans bytes and pages, with
        // the id cell above left blank.
        TextTabularOutput aTable = new TextTabularOutput(mOut, Columns.string("id"), Columns.merge("size", Columns.integer("bytes"), Columns.integer("pages")));
        aTable.addRow("a", 4096, 1);

        aTable.output();
        assertEquals(lines("+-------+---------------+",
                           "|       |     size      |",
                           "+-------+-------+-------+",
                           "| id    | bytes | pages |",
                           "+-------+-------+-------+",
                           "| a     | 4,096 |     1 |",
                           "+-------+-------+-------+"), mOut.toString());
    }

    @Test
    public void mergedTitleWiderThanItsChildrenWidensTheLastChild() {
        // The title is 18 characters but a and b span only 5 + 3 + 5 = 13, so b widens to 10 and 5
        // + 3 + 10 matches the title.
        TextTabularOutput aTable = new TextTabularOutput(mOut, Columns.merge("sizes of the files", Columns.integer("a"), Columns.integer("b")));
        aTable.addRow(1, 2);

        aTable.output();
        assertEquals(lines("+--------------------+",
                           "| sizes of the files |",
                           "+-------+------------+",
                           "|     a |          b |",
                           "+-------+------------+",
                           "|     1 |          2 |",
                           "+-------+------------+"), mOut.toString());
    }

    @Test
    public void rowsOfTheWrongLengthAndMergesOutsideTheTableExporterAreRejected() {
        TextTabularOutput aTable = new TextTabularOutput(mOut, "a", "b");
        // A row must have one value per column; one value for two columns throws.
        assertThrows(IllegalArgumentException.class, () -> aTable.addRow("only one"));

        TableExporter.FixedTextTableWriter aWriter = new TableExporter.FixedTextTableWriter(mOut);
        // Merged columns are accepted only with a TableExporter; a plain DataExporter given a
        // merge throws.
        assertThrows(IllegalArgumentException.class,
                     () -> new TextTabularOutput(new DataExporter(aWriter) {}, Arrays.asList(Columns.merge("m", Columns.string("c")))));
    }
}
