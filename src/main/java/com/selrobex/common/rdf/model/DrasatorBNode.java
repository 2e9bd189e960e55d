/*
 * Blank node identified by its id alone: equality and hashing use only the id, so it equals any
 * BNode with that id, and it prints as "_:" followed by the id.
 */
package com.selrobex.common.rdf.model;

import org.openrdf.model.BNode;

/**
 * A blank node.
 */
final class DrasatorBNode extends DrasatorResource implements BNode {

	/**
	 * The id of the blank node.
	 */
	private final String mID;

	DrasatorBNode(final String theID) {
		mID = theID;
	}

	@Override
	public String getID() {
		return mID;
	}

	@Override
	public String stringValue() {
		return mID;
	}

	@Override
	public int hashCode() {
		return mID.hashCode();
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj == this || (theObj instanceof BNode && mID.equals(((BNode) theObj).getID()));
	}

	@Override
	public String toString() {
		return "_:" + mID;
	}
}
