package com.selrobex.common.openrdf.query;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>
 * Utility methods for writing values in Sesame's query languages.
 * </p>
 */
public final class SesameQueryUtils {
    private SesameQueryUtils() {
        throw new AssertionError();
    }

    /**
     * Returns the value as written in a SeRQL query: <code>&lt;uri&gt;</code>, <code>_:id</code>,
     * <code>"label"</code>, <code>"label"@lang</code> or <code>"label"^^&lt;datatype&gt;</code>.
     *
     * @param theValue the value.
     * @return the value in SeRQL syntax.
     */
    public static String getSerqlQueryString(final Value theValue) {
        if (theValue instanceof URI) {
            return "<" + theValue.stringValue() + ">";
        }
        else if (theValue instanceof BNode) {
            return "_:" + ((BNode) theValue).getID();
        }
        else if (theValue instanceof Literal) {
            Literal aLiteral = (Literal) theValue;
            StringBuilder aBuilder = new StringBuilder("\"");
            aBuilder.append(aLiteral.getLabel().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');

            if (aLiteral.getLanguage() != null) {
                aBuilder.append('@').append(aLiteral.getLanguage());
            }
            else if (aLiteral.getDatatype() != null) {
                aBuilder.append("^^<").append(aLiteral.getDatatype().stringValue()).append('>');
            }

            return aBuilder.toString();
        }

        return String.valueOf(theValue);
    }
}
