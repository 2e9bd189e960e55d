package com.selrobex.common.graph;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * <p>A {@link MarkableGraph} allows the user to mark all the vertices and edges in the graph.  The vertices and edges
 * that are remaining unmarked can be realized (see {@link #getUnmarkedVertices()} and {@link #getUnmarkedEdges()}).
 * <br><br>
 * This can be used for various interesting reasons.  One interesting reason is that you
 * mark some of the part of the graph during a search (DFS, BFS), and at the end of the search, you
 * might want to know which nodes were visited during that search.  One way is to design the algorithm to hold
 * onto all the nodes visited and return them, but another way is to do these visited markings and at the
 * end of the search you can pull out all the visited marked nodes (if that is the end goal).
 * </p>
 */
public class MarkableGraph<V,E> implements Graph<V,E> {
	/**
	 * The graph that is being wrapped by MarkableGraph
	 */
	private Graph<V,E> mGraph = null;
	/**
	 * The holder of the unmarked vertices
	 */
	private Set<V> mUnmarkedVertices = null;

	/**
	 * The holder of the unmarked edges
	 */
	private Set<Edge<V,E>> mUnmarkedEdges = null;

	/**
	 * Create a new MarkableGraph object, using the graph that is to be marked.
	 * @param theGraph the graph to wrap
	 */
	public MarkableGraph(Graph<V, E> theGraph) {
		// The graph is held by reference, so changes made to it directly rather than through this
		// wrapper do not update the unmarked sets.
		mGraph = theGraph;
		// This runs after the graph is stored because it reads the vertices and edges from it.
		resetMarking();
	}

	/**
	 * Get the vertices that have not been marked.
	 * @return unmarked vertices
	 */
	public Set<V> getUnmarkedVertices() {
		// This returns the live set, so later marks show up in it and changes made to it change
		// the marking.
		return mUnmarkedVertices;
	}

	/**
	 * Get the edges that have not been marked.
	 * @return the unmarked edges
	 */
	public Set<Edge<V,E>> getUnmarkedEdges() {
		return mUnmarkedEdges;
	}

	/**
	 * Mark the given vertex.
	 * @param theVertex the vertex to mark
	 * @return <code>true</code> if the given vertex was unmarked and became marked,
	 * <code>false</code> otherwise.
	 */
	public boolean mark(V theVertex) {
		// This returns false for a vertex that is already marked or not in the graph, so a second
		// mark of the same vertex returns false.
		return mUnmarkedVertices.remove(theVertex);
	}

	/**
	 * Mark the given edge
	 * @param theEdge the edge to mark
	 * @return <code>true</code> if the given edge was unmarked and became marked,
	 * <code>false</code> otherwise.
	 */
	public boolean mark(Edge<V,E> theEdge) {
		return mUnmarkedEdges.remove(theEdge);
	}

	/**
	 * Reset the marking by moving all previous marked objects to the unmarked state.
	 */
	public void resetMarking() {
		mUnmarkedVertices = Sets.newHashSet(mGraph.getVertices());
		// The expected size is the vertex count squared, so 10 vertices reserve room for 100
		// edges.
		mUnmarkedEdges = Sets.newHashSetWithExpectedSize((int)Math.pow(mGraph.getVertices().size(), 2));
		// An edge may be reached from each of its endpoints; adding the same edge to the set again
		// has no effect.
		for (V aVertex : mGraph.getVertices()) {
			for (Edge<V,E> aEdge : mGraph.getIncidentEdges(aVertex)) {
				mUnmarkedEdges.add(aEdge);
			}
		}
	}

	/**
	 * Get the Set of vertices.
	 * @return a set of the vertices in the graph
	 */
	@Override
	public Set<V> getVertices() {
		return mGraph.getVertices();
	}

	/**
	 * Get the Set of the vertices adjacent to the vertex
	 * specified by <code>theVertex</code>.
	 * @param theVertex the vertex whose neighbors we seek
     * @return a set of adjacent vertices
	 */
	@Override
	public Set<V> getAdjacentVertices(V theVertex) {
		return mGraph.getAdjacentVertices(theVertex);
	}

	/**
	 * Get the edges incident to the vertex
	 * specified by <code>theVertex</code>
	 * @param theVertex the vertex whose edges we seek
     * @return the incident edges
	 */
	@Override
	public Iterable<Edge<V,E>> getIncidentEdges(V theVertex) {
		return mGraph.getIncidentEdges(theVertex);
	}


	/**
	 * Add the vertex to the graph and mark it as unmarked.
	 * @param theVertex theVertex to be added.
	 * @return <code>true</code> if the vertex was not previously in the graph,
	 * <code>false</code> otherwise.
	 */
	@Override
	public boolean addVertex(V theVertex) {
		boolean added;
		added = mGraph.addVertex(theVertex);
		// This runs even when the vertex was already present, which makes a marked vertex unmarked
		// again.
		mUnmarkedVertices.add(theVertex);
		return added;
	}

	/**
	 * Remove the vertex from the graph and remove it and its edges from the states of unmarked and marked.
	 * @param theVertex the vertex to be removed.
	 * @return true if the vertex was in the graph, false otherwise
	 */
	@Override
	public boolean removeVertex(V theVertex) {
		boolean removed;
		// The graph drops the vertex's edges with it, so they leave the unmarked edges too.
		if (mGraph.getVertices().contains(theVertex)) {
			for (Edge<V,E> aEdge : mGraph.getIncidentEdges(theVertex)) {
				mUnmarkedEdges.remove(aEdge);
			}
		}
		removed = mGraph.removeVertex(theVertex);
		// The result is true if either the graph or the unmarked set held the vertex.
		removed |= mUnmarkedVertices.remove(theVertex);
		return removed;
	}

	/**
	 * Add the edge to the graph and mark the edge as unmarked.
	 * @param theLabel the label on the edge
	 * @param theFrom the from vertex of the edge
	 * @param theTo the to vertex of the edge
	 */
	@Override
	public Edge<V,E> addEdge(E theLabel, V theFrom, V theTo) {
		Edge<V,E> aEdge;
		aEdge = mGraph.addEdge(theLabel, theFrom, theTo);
		// Whatever edge the wrapped graph returns is recorded as unmarked.
		mUnmarkedEdges.add(aEdge);
		return aEdge;
	}

	/**
	 * Remove the edge from the graph and remove it from the state of unmarked and marked.
	 * @param theEdge the edge to be removed from the graph.
	 * @return true if the edge was in the graph, false otherwise
	 */
	@Override
	public boolean removeEdge(Edge<V, E> theEdge) {
		boolean removed;
		removed = mGraph.removeEdge(theEdge);
		removed |= mUnmarkedEdges.remove(theEdge);
		return removed;
	}

	/**
	 * Find the edge with the given label and the given vertices.
	 * @param theVertex1 the one vertex to find
	 * @param theVertex2 the other vertex to find
	 * @param theLabel the label on the edge
	 * @return the edge found by the wrapped graph
	 */
	@Override
	public Edge<V,E> findEdge(V theVertex1, V theVertex2, E theLabel) {
		return mGraph.findEdge(theVertex1, theVertex2, theLabel);
	}

	@Override
	public boolean isDirected() {
		return mGraph.isDirected();
	}

	/**
	 * <p>
	 * Check to see if all the vertices form a connected graph...in other words, you can get
	 * from any one vertex to any other vertex.
	 * </p>
	 *
	 * @return Whether all the vertices form a connected graph.
	 */
	@Override
	public boolean isConnected() {
		return mGraph.isConnected();
	}
}
