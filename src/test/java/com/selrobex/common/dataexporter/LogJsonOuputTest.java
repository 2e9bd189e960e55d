/*
 * Tests that LogJsonOuput writes each row as one JSON object per line, keyed by column name, and
 * that output returns the number of rows. It also checks that rows beyond the prefetch limit still
 * appear exactly once and in order.
 */
package com.selrobex.common.dataexporter;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class LogJsonOuputTest {
    private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
    /**
     * Auto-flushing ensures printed lines reach mBytes before jsonLines reads it.
     */
    private final PrintStream mOut = new PrintStream(mBytes, true);

    private String[] jsonLines() {
        // split drops trailing empty strings, so the final separator adds no blank element.
        return mBytes.toString().split(System.lineSeparator());
    }

    @Test
    public void eachRowIsOneJsonObjectPerLineKeyedByColumnName() {
        LogJsonOuput aJson = new LogJsonOuput(mOut, Arrays.asList("name", "count"));
        aJson.addRow("a", 1);
        aJson.addRow("b", 2);

        assertEquals(2, aJson.output());
        String[] aLines = jsonLines();
        assertEquals(2, aLines.length);
        // Both sides are compared as maps, so the order of keys in a line does not matter.
        assertEquals(new JSONObject().put("name", "a").put("count", 1).toMap(), new JSONObject(aLines[0]).toMap());
        assertEquals(new JSONObject().put("name", "b").put("count", 2).toMap(), new JSONObject(aLines[1]).toMap());
    }

    @Test
    public void rowsPastThePrefetchLimitArePrintedOnceInOrder() {
        LogJsonOuput aJson = new LogJsonOuput(mOut, Arrays.asList("n"));
        // With a limit of 1, rows 2 and 3 come after the prefetch and take the other path through
        // output.
        aJson.setPrefetchLimit(1);
        aJson.addRow(1);
        aJson.addRow(2);
        aJson.addRow(3);

        assertEquals(3, aJson.output());
        String[] aLines = jsonLines();
        assertEquals(3, aLines.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, new JSONObject(aLines[i]).getInt("n"));
        }
    }
}
