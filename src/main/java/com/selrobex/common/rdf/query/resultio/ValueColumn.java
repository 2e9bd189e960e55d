package com.selrobex.common.rdf.query.resultio;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.CellDetails;
import com.selrobex.common.dataexporter.FormattedColumn;
import com.selrobex.common.util.PrefixMapping;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>
 * A column of RDF values, written as in Turtle: URIs shortened through a prefix mapping, blank nodes as
 * <code>_:id</code>, literals quoted with their language or datatype.
 * </p>
 */
final class ValueColumn extends FormattedColumn {

    private PrefixMapping mPrefixMapping = new PrefixMapping();

    ValueColumn(final String theName) {
        super(theName, "%s", AlignType.TOP_LEFT);
    }

    public void setPrefixMapping(final PrefixMapping thePrefixMapping) {
        mPrefixMapping = thePrefixMapping;
    }

    @Override
    public String format(final CellDetails theCellDetails) {
        return theCellDetails.getCellValue() == null ? "" : format((Value) theCellDetails.getCellValue());
    }

    /**
     * @param theValue the value.
     * @return the value as written in the table.
     */
    public String format(final Value theValue) {
        if (theValue instanceof URI) {
            return mPrefixMapping.shortForm(theValue.stringValue());
        }
        else if (theValue instanceof BNode) {
            return "_:" + ((BNode) theValue).getID();
        }

        Literal aLiteral = (Literal) theValue;
        String aLabel = "\"" + aLiteral.getLabel() + "\"";
        if (aLiteral.getLanguage() != null) {
            return aLabel + "@" + aLiteral.getLanguage();
        }

        return aLiteral.getDatatype() == null ? aLabel : aLabel + "^^" + mPrefixMapping.shortForm(aLiteral.getDatatype().stringValue());
    }
}
