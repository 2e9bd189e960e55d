/*
 * A small replacement of the data-exporter library, written for this project from its callers
 * here; only the members they call.
 */
package com.brsanthu.dataexporter.model;

/**
 * Where a cell's text is placed: at the top of the cell, and to the left, center or right.
 */
public enum AlignType {
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT;

    public boolean isLeft() {
        return this == TOP_LEFT;
    }

    public boolean isRight() {
        return this == TOP_RIGHT;
    }
}
