package com.selrobex.drasator.index;

/**
 * <p>
 * Constants and utilities for working with {@link Quad Quads} and index searches
 * </p>
 *
 * <p>
 * All known special ids are negative numbers.  If this is ever not the case, please re-evaluate the {@link Quad} interface,
 * as it may need to change.
 * </p>
 */
public final class ID {

	/**
	 * ID indicating the wildcard id. Used when performing index searches
	 */
	public static final long ANY = 0x0;

	/**
	 * Id indicating the lack of a context or the interest of all triples without context information
	 */
	public static final long NO_CONTEXT = -1;

	/**
	 * ID indicating the interest of all possible contexts for a triple.
	 * Made distinct from the ANY value to allow for explicit indication of
	 * the desire to return all possible contexts for the id, including both
	 * named graphs and the lack of a context.
	 */
	public static final long ANY_CONTEXT = -2;

	/**
	 * <p>
	 * The unknown <code>x</code>, <code>y</code> or <code>z</code> id.  All negative ids are to be considered invalid.
	 * </p>
	 *
	 * <p>
	 * Represents an id that is used when the id for a value is unknown.  It does not represent
	 * a valid id for a value in a value store.
	 * </p>
	 */
	public static final long UNKNOWN = -3;

	/**
	 * Maximum value ID
	 */
	public static final long MAX = Long.MAX_VALUE;

	private ID() {
		throw new AssertionError();
	}

	/**
	 * Returns true if the {@link ID} matches all entries
	 *
	 * @param theID the id to check
	 * @return the wildcard status of the id
	 */
	public static boolean isWildcard(long theID) {
		// ANY and ANY_CONTEXT match everything; NO_CONTEXT and UNKNOWN are not wildcards.
		return theID == ANY || theID == ANY_CONTEXT;
	}

	/**
	 * Returns true if the {@link ID IDs} matches all entries
	 *
	 * @param theIDs the ids to check
	 * @return the wildcard status of the id
	 */
	public static boolean isWildcard(long[] theIDs) {
		// Only a single-element array can be a wildcard, so an empty array or {ANY, 5} returns
		// false.
		return theIDs.length == 1 && isWildcard(theIDs[0]);
	}

	/**
	 * Shared public arrays: writing to an element changes the value for every user.
	 */
	public static final long[] NO_CONTEXT_GRAPHS = { NO_CONTEXT };

	public static final long[] ALL_NAMED_GRAPHS = { ANY };

	public static final long[] ALL_GRAPHS = { ANY_CONTEXT };

	/**
	 * Selects no graphs at all, unlike NO_CONTEXT_GRAPHS, which selects triples without a context.
	 */
	public static final long[] NO_GRAPHS = new long[0];
}
