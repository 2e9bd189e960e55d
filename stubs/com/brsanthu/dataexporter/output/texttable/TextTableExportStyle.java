/*
 * A small replacement of the data-exporter library, written for this project from its callers
 * here; only the members they call.
 */
package com.brsanthu.dataexporter.output.texttable;

/**
 * The pieces a text table is drawn with. Each border line (top, under the header, bottom) has a
 * left edge, the piece after the first column, the pieces between the middle columns, the piece
 * before the last column, a right edge and the border repeated over each column's width; the
 * header row and the other rows have the same pieces as dividers.
 */
public class TextTableExportStyle {
    private String mTopLeftIntersection;
    private String mTopLeftRightIntersection;
    private String mTopCenterIntersection;
    private String mTopRightLeftIntersection;
    private String mTopRightIntersection;
    private String mTopBorder;
    private String mTopDownLeftIntersection;
    private String mTopDownLeftRightIntersection;
    private String mTopDownCenterIntersection;
    private String mTopDownRightLeftIntersection;
    private String mTopDownRightIntersection;
    private String mTopDownBorder;
    private String mBottomLeftIntersection;
    private String mBottomLeftRightIntersection;
    private String mBottomCenterIntersection;
    private String mBottomRightLeftIntersection;
    private String mBottomRightIntersection;
    private String mBottomBorder;
    private String mTopLeftDivider;
    private String mTopLeftRightDivider;
    private String mTopCenterDivider;
    private String mTopRightLeftDivider;
    private String mTopRightDivider;
    private String mCenterLeftDivider;
    private String mCenterDivider;
    private String mCenterRightDivider;

    /**
     * Every intersection is theIntersection, the top and bottom borders are theBorder, the border
     * under the header is theTopDownBorder and every divider is theDivider.
     */
    public TextTableExportStyle(String theIntersection, String theBorder, String theTopDownBorder, String theDivider) {
        mTopLeftIntersection = theIntersection;
        mTopLeftRightIntersection = theIntersection;
        mTopCenterIntersection = theIntersection;
        mTopRightLeftIntersection = theIntersection;
        mTopRightIntersection = theIntersection;
        mTopBorder = theBorder;
        mTopDownLeftIntersection = theIntersection;
        mTopDownLeftRightIntersection = theIntersection;
        mTopDownCenterIntersection = theIntersection;
        mTopDownRightLeftIntersection = theIntersection;
        mTopDownRightIntersection = theIntersection;
        mTopDownBorder = theTopDownBorder;
        mBottomLeftIntersection = theIntersection;
        mBottomLeftRightIntersection = theIntersection;
        mBottomCenterIntersection = theIntersection;
        mBottomRightLeftIntersection = theIntersection;
        mBottomRightIntersection = theIntersection;
        mBottomBorder = theBorder;
        mTopLeftDivider = theDivider;
        mTopLeftRightDivider = theDivider;
        mTopCenterDivider = theDivider;
        mTopRightLeftDivider = theDivider;
        mTopRightDivider = theDivider;
        mCenterLeftDivider = theDivider;
        mCenterDivider = theDivider;
        mCenterRightDivider = theDivider;
    }

    public String getTopLeftIntersection() {
        return mTopLeftIntersection;
    }

    public void setTopLeftIntersection(String theTopLeftIntersection) {
        mTopLeftIntersection = theTopLeftIntersection;
    }

    public String getTopLeftRightIntersection() {
        return mTopLeftRightIntersection;
    }

    public String getTopCenterIntersection() {
        return mTopCenterIntersection;
    }

    public String getTopRightLeftIntersection() {
        return mTopRightLeftIntersection;
    }

    public String getTopRightIntersection() {
        return mTopRightIntersection;
    }

    public void setTopRightIntersection(String theTopRightIntersection) {
        mTopRightIntersection = theTopRightIntersection;
    }

    public String getTopBorder() {
        return mTopBorder;
    }

    public String getTopDownLeftIntersection() {
        return mTopDownLeftIntersection;
    }

    public void setTopDownLeftIntersection(String theTopDownLeftIntersection) {
        mTopDownLeftIntersection = theTopDownLeftIntersection;
    }

    public String getTopDownLeftRightIntersection() {
        return mTopDownLeftRightIntersection;
    }

    public String getTopDownCenterIntersection() {
        return mTopDownCenterIntersection;
    }

    public String getTopDownRightLeftIntersection() {
        return mTopDownRightLeftIntersection;
    }

    public String getTopDownRightIntersection() {
        return mTopDownRightIntersection;
    }

    public void setTopDownRightIntersection(String theTopDownRightIntersection) {
        mTopDownRightIntersection = theTopDownRightIntersection;
    }

    public String getTopDownBorder() {
        return mTopDownBorder;
    }

    public String getBottomLeftIntersection() {
        return mBottomLeftIntersection;
    }

    public void setBottomLeftIntersection(String theBottomLeftIntersection) {
        mBottomLeftIntersection = theBottomLeftIntersection;
    }

    public String getBottomLeftRightIntersection() {
        return mBottomLeftRightIntersection;
    }

    public String getBottomCenterIntersection() {
        return mBottomCenterIntersection;
    }

    public String getBottomRightLeftIntersection() {
        return mBottomRightLeftIntersection;
    }

    public String getBottomRightIntersection() {
        return mBottomRightIntersection;
    }

    public void setBottomRightIntersection(String theBottomRightIntersection) {
        mBottomRightIntersection = theBottomRightIntersection;
    }

    public String getBottomBorder() {
        return mBottomBorder;
    }

    public String getTopLeftDivider() {
        return mTopLeftDivider;
    }

    public void setTopLeftDivider(String theTopLeftDivider) {
        mTopLeftDivider = theTopLeftDivider;
    }

    public String getTopLeftRightDivider() {
        return mTopLeftRightDivider;
    }

    public String getTopCenterDivider() {
        return mTopCenterDivider;
    }

    public String getTopRightLeftDivider() {
        return mTopRightLeftDivider;
    }

    public String getTopRightDivider() {
        return mTopRightDivider;
    }

    public void setTopRightDivider(String theTopRightDivider) {
        mTopRightDivider = theTopRightDivider;
    }

    public String getCenterLeftDivider() {
        return mCenterLeftDivider;
    }

    public void setCenterLeftDivider(String theCenterLeftDivider) {
        mCenterLeftDivider = theCenterLeftDivider;
    }

    public String getCenterDivider() {
        return mCenterDivider;
    }

    public String getCenterRightDivider() {
        return mCenterRightDivider;
    }

    public void setCenterRightDivider(String theCenterRightDivider) {
        mCenterRightDivider = theCenterRightDivider;
    }
}
