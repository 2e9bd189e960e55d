package com.selrobex.common.rdf.impl;

import com.selrobex.common.openrdf.Graphs;
import com.selrobex.common.rdf.StatementIteration;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.StatementImpl;

/**
 * <p>
 * An RDF data source backed by an in memory data structure.
 * </p>
 *
 */
public final class MemoryStatementSource extends AbstractStatementSource {
    /**
     * All of the statements contained in this statement source.
     */
    private Iterable<Statement> mGraph;
    /**
     * the context to apply to all statements.
     */
    private final Resource mContext;

    /**
     * <p>
     * Create a {@link StatementSource} from a single triple.
     * </p>
     *
     * @param theSubj the subject of the statement.
     * @param thePred the predicate of the statement.
     * @param theObj  the object of the statement.
     */
    public MemoryStatementSource(final Resource theSubj, final URI thePred, final Value theObj) {
        // A bare triple carries no context, so this source's context is null.
        this(new StatementImpl(theSubj, thePred, theObj));
    }

    /**
     * <p>
     * Creates a new {@link StatementSource} from a single statement.
     * </p>
     *
     * @param theStmt the statement to wrap.
     */
    public MemoryStatementSource(Statement theStmt) {
        this(Graphs.newGraph(theStmt));
    }

    /**
     * <p>
     * Creates a new {@link StatementSource} from an iterable of statements.
     * </p>
     *
     * @param theGraph the collection of statements.
     */
    public MemoryStatementSource(final Iterable<Statement> theGraph) {
        this(theGraph, null);
    }

    /**
     * <p>
     * Creates a new {@link StatementSource} from an iterable of statements in a context.
     * </p>
     *
     * @param theGraph   the collection of statements.
     * @param theContext the context they are in.
     */
    public MemoryStatementSource(final Iterable<Statement> theGraph, Resource theContext) {
        // The iterable is kept by reference, not copied. Later changes to it show up in iteration,
        // equals and hashCode.
        mGraph = theGraph;
        mContext = theContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StatementIteration<Exception> iteration() {
        // Each call starts a fresh iteration over the same statements, so the source can be read
        // any number of times before close.
        return new GraphStatementIteration(mGraph);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Dropping the reference releases the statements; this holds no other resource.
        mGraph = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource getContext() {
        return mContext;
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        if (theObj == null || getClass() != theObj.getClass()) {
            return false;
        }
        final MemoryStatementSource that = (MemoryStatementSource) theObj;
        // Two sources are equal when their contexts match and their statement iterables are equal
        // under the iterable's own equals.
        return Objects.equal(mContext, that.mContext) && Objects.equal(mGraph, that.mGraph);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hashCode(mGraph, mContext);
    }

    @Override
    public String toString() {
        // A Graph reports its size directly. Any other iterable is walked in full to count it, for
        // example "MemoryStatementSource{3 triples, in <context>}"; a closed source has none.
        return new StringBuilder("MemoryStatementSource").append("{").append(mGraph instanceof Graph ? ((Graph) mGraph).size() : mGraph == null ? 0 : Iterables.size(mGraph)).append(" triples")
                       .append(mContext == null ? "" : ", in " + mContext).append("}").toString();
    }

    /**
     * Create a new source from a graph
     *
     * @param theGraph the graph to wrap
     * @return the wrapped source
     */
    public static MemoryStatementSource of(final Graph theGraph) {
        return new MemoryStatementSource(theGraph);
    }

    /**
     * Create a new source from an iterable of statements
     *
     * @param theGraph the statements
     * @return the wrapped source.
     */
    public static MemoryStatementSource of(final Iterable<Statement> theGraph) {
        return new MemoryStatementSource(theGraph);
    }
}
