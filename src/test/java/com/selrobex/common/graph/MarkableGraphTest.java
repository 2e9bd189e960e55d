/*
 * Checks that a MarkableGraph wrapped around a caller's graph tracks which vertices and edges are
 * marked, while passing queries and changes through to that graph. The wrapped graph is a small
 * undirected graph backed by a list. One scenario builds, extends, marks, removes and resets in
 * turn, and each step asserts the unmarked sets that the next step relies on.
 */
package com.selrobex.common.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class MarkableGraphTest {
	/** The caller's graph: undirected, edges held in a list. */
	static class SimpleGraph implements Graph<String, Integer> {
		/**
		 * Insertion order is kept, though the assertions compare against sets and so don't depend
		 * on it.
		 */
		final Set<String> mVertices = new LinkedHashSet<>();
		final List<SimpleEdge> mEdges = new ArrayList<>();

		public Set<String> getVertices() { return mVertices; }

		public Set<String> getAdjacentVertices(String theVertex) {
			// The result is the far end of each touching edge, so a loop from a vertex to itself
			// would yield that vertex.
			return mEdges.stream().filter(e -> e.touches(theVertex)).map(e -> e.mFrom.equals(theVertex) ? e.mTo : e.mFrom).collect(Collectors.toSet());
		}

		public Iterable<Edge<String, Integer>> getIncidentEdges(String theVertex) {
			// The explicit type argument widens each SimpleEdge to Edge so the collected list
			// matches the declared return type.
			return mEdges.stream().filter(e -> e.touches(theVertex)).<Edge<String, Integer>>map(e -> e).collect(Collectors.toList());
		}

		public boolean addVertex(String theVertex) { return mVertices.add(theVertex); }

		/**
		 * Edges touching the removed vertex stay in the list.
		 */
		public boolean removeVertex(String theVertex) { return mVertices.remove(theVertex); }

		public Edge<String, Integer> addEdge(Integer theLabel, String theFrom, String theTo) {
			SimpleEdge aEdge = new SimpleEdge(theLabel, theFrom, theTo);
			mEdges.add(aEdge);
			return aEdge;
		}

		/**
		 * SimpleEdge keeps Object's equals, so removal matches the same edge object, not one with
		 * equal fields.
		 */
		public boolean removeEdge(Edge<String, Integer> theEdge) { return mEdges.remove(theEdge); }

		public Edge<String, Integer> findEdge(String theVertex1, String theVertex2, Integer theLabel) {
			// Either end order matches, which is why findEdge("c", "b", 2) finds the edge added
			// from b to c.
			return mEdges.stream().filter(e -> e.touches(theVertex1) && e.touches(theVertex2) && e.mLabel.equals(theLabel)).findFirst().orElse(null);
		}

		public boolean isDirected() { return false; }

		public boolean isConnected() { return true; }
	}

	static class SimpleEdge implements Edge<String, Integer> {
		final Integer mLabel;
		final String mFrom;
		final String mTo;

		SimpleEdge(Integer theLabel, String theFrom, String theTo) {
			mLabel = theLabel;
			mFrom = theFrom;
			mTo = theTo;
		}

		boolean touches(String theVertex) { return mFrom.equals(theVertex) || mTo.equals(theVertex); }
	}

	@Test
	public void markAndReset() {
		SimpleGraph aGraph = new SimpleGraph();
		aGraph.addVertex("a");
		aGraph.addVertex("b");
		Edge<String, Integer> aAB = aGraph.addEdge(1, "a", "b");

		// Vertices and edges already in the graph start out unmarked.
		MarkableGraph<String, Integer> aMarkable = new MarkableGraph<>(aGraph);
		assertEquals(ImmutableSet.of("a", "b"), aMarkable.getUnmarkedVertices());
		assertEquals(ImmutableSet.of(aAB), aMarkable.getUnmarkedEdges());

		// Vertex c and the b–c edge are added through the wrapper, and they show up both in its
		// queries and in the unmarked sets below.
		aMarkable.addVertex("c");
		Edge<String, Integer> aBC = aMarkable.addEdge(2, "b", "c");
		assertEquals(aBC, aMarkable.findEdge("c", "b", 2));
		assertEquals(ImmutableSet.of("a", "c"), aMarkable.getAdjacentVertices("b"));

		assertTrue(aMarkable.mark("a"));
		// Marking returns true only when the mark is new.
		assertFalse(aMarkable.mark("a"));
		assertTrue(aMarkable.mark(aAB));
		assertEquals(ImmutableSet.of("b", "c"), aMarkable.getUnmarkedVertices());
		assertEquals(ImmutableSet.of(aBC), aMarkable.getUnmarkedEdges());

		// Removing an edge also drops it from the unmarked edges, so none are left even though aAB
		// is marked.
		assertTrue(aMarkable.removeEdge(aBC));
		assertTrue(aMarkable.getUnmarkedEdges().isEmpty());

		// Reset clears every mark, but the removed edge does not come back.
		aMarkable.resetMarking();
		assertEquals(ImmutableSet.of("a", "b", "c"), aMarkable.getUnmarkedVertices());
		assertEquals(ImmutableSet.of(aAB), aMarkable.getUnmarkedEdges());
	}
}
