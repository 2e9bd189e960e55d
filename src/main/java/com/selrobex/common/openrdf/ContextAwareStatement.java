package com.selrobex.common.openrdf;

import com.google.common.base.Objects;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ContextStatementImpl;

/**
 * <p>
 * A statement in a context which, unlike Sesame's statements, is equal to another statement only if their contexts are
 * equal too.
 * </p>
 */
public class ContextAwareStatement extends ContextStatementImpl {
    private static final long serialVersionUID = 1L;

    public ContextAwareStatement(final Resource theSubject, final URI thePredicate, final Value theObject, final Resource theContext) {
        super(theSubject, thePredicate, theObject, theContext);
    }

    @Override
    public boolean equals(final Object theObj) {
        // the hash code stays that of the triple, which equal statements share
        return super.equals(theObj) && theObj instanceof Statement && Objects.equal(getContext(), ((Statement) theObj).getContext());
    }
}
