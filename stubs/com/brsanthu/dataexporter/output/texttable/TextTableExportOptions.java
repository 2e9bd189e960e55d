/*
 * A small replacement of the data-exporter library, written for this project from its callers
 * here; only the members they call.
 */
package com.brsanthu.dataexporter.output.texttable;

/**
 * How a text table is written: the text of a null cell and the style of its lines.
 */
public class TextTableExportOptions {
    private String mNullString = "";
    private TextTableExportStyle mStyle;

    public String getNullString() {
        return mNullString;
    }

    public void setNullString(String theNullString) {
        mNullString = theNullString;
    }

    public TextTableExportStyle getStyle() {
        return mStyle;
    }

    public void setStyle(TextTableExportStyle theStyle) {
        mStyle = theStyle;
    }
}
