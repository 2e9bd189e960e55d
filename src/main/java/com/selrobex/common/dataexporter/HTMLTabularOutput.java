/*
 * Writes the stored rows as a pretty-printed HTML table. Each column formats its cells as strings
 * and, when asked, HTML-escapes them, and cell writing prints the column's formatted text with
 * nothing added by this class.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.output.html.HtmlExportOptions;
import com.brsanthu.dataexporter.output.html.HtmlWriter;

import java.io.OutputStream;

import org.apache.commons.lang3.StringEscapeUtils;

public class HTMLTabularOutput extends AbstractTabularOutput {
    public HTMLTabularOutput(OutputStream theOut, String[] theColNames) {
        super(theOut, theColNames);
    }

    @Override
    protected Column createColumn(String theName, final boolean theShouldEscape) {
        // The delegate handles formatting and row height, and the wrapper only adds escaping; for
        // example, a<b becomes a&lt;b when theShouldEscape is true.
        final Column aDelegate =  new StringColumn(theName);
        return new Column(theName) {

            @Override
            public int getMaxRowHeight(CellDetails cellDetails) {
                return aDelegate.getMaxRowHeight(cellDetails);
            }

            @Override
            public String format(CellDetails cellDetails) {
                String aUnescaped = aDelegate.format(cellDetails);

                return theShouldEscape ? StringEscapeUtils.escapeHtml4(aUnescaped)
                                       : aUnescaped;
            }
        };
    }

    @Override
    protected DataExporter createExporter()  {
        HtmlExportOptions aOptions = new HtmlExportOptions();
        aOptions.setPrettyPrint(true);

        return new DataExporter(new HtmlWriter(aOptions, getOut()) {
            // Cell output goes through format, so escaping here depends only on the column's flag.
            public void writeRowCell(CellDetails cellDetails) {
                print(cellDetails.getColumn().format(cellDetails));
            }
        }) {
        };
    }
}
