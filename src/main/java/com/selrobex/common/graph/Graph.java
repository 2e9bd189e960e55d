package com.selrobex.common.graph;

import java.util.Set;

/**
 * <p>A graph of vertices of type V joined by edges labelled with values of type E.</p>
 */
public interface Graph<V,E> {
	/**
	 * @return the vertices of the graph
	 */
	Set<V> getVertices();

	/**
	 * @param theVertex the vertex whose neighbors we seek
	 * @return the vertices adjacent to the vertex
	 */
	Set<V> getAdjacentVertices(V theVertex);

	/**
	 * @param theVertex the vertex whose edges we seek
	 * @return the edges incident to the vertex
	 */
	Iterable<Edge<V,E>> getIncidentEdges(V theVertex);

	/**
	 * @return <code>true</code> if the vertex was not previously in the graph
	 */
	boolean addVertex(V theVertex);

	/**
	 * @return <code>true</code> if the vertex was in the graph
	 */
	boolean removeVertex(V theVertex);

	/**
	 * Add an edge with the given label between the two vertices.
	 * @return the edge
	 */
	Edge<V,E> addEdge(E theLabel, V theFrom, V theTo);

	/**
	 * @return <code>true</code> if the edge was in the graph
	 */
	boolean removeEdge(Edge<V,E> theEdge);

	/**
	 * @return the edge with the given label between the two vertices, or null
	 */
	Edge<V,E> findEdge(V theVertex1, V theVertex2, E theLabel);

	boolean isDirected();

	/**
	 * @return whether you can get from any one vertex to any other vertex
	 */
	boolean isConnected();
}
