package com.selrobex.common.rdf.model;

import org.openrdf.model.URI;
import org.openrdf.model.util.URIUtil;

/**
 * A general DrasatorValue implementation of an IRI.
 */
final class DrasatorURI extends DrasatorResource implements URI, DrasatorValue {

	/**
	 * Full IRI text, trimmed. hashCode and equals use it.
	 */
	private final String mURI;

	/**
	 * Local name of this DrasatorURI.
	 */
	private final String mLocalName;

	/**
	 * Namespace that this DrasatorURI belongs to.
	 */
	private final String mNamespace;

	/**
	 * Hash code for this URI.
	 */
	private final int mHashCode;

	/**
	 * Creates a new DrasatorURI from the supplied string-representation.
	 * 
	 * @param theURI
	 *            The string representation of the URI, must be a properly formed URI containing a scheme.
	 * @throws IllegalArgumentException
	 *             If the supplied string does not contain a URI scheme (e.g. 'http:').
	 */
	DrasatorURI(final String theURI) {
		// Only checks that a ':' appears somewhere; "a:b" passes. A null argument throws
		// NullPointerException here.
		if (theURI.indexOf(':') < 0) {
			throw new IllegalArgumentException("Not a valid (absolute) URI: " + theURI);
		}

		// Whitespace is dropped before hashing and splitting.
		mURI = theURI.trim();
		mHashCode = mURI.hashCode();

		// Quickly inspect the URI to see if we can find a namespace
		mLocalName = mURI.substring(URIUtil.getLocalNameIndex(mURI));
		// Both parts split at the same index, so namespace plus local name rebuilds mURI.
		mNamespace = mURI.substring(0, URIUtil.getLocalNameIndex(mURI));
	}

	/**
	 * Creates a new DrasatorURI from the supplied namespace and local name
	 * 
	 * @param theNS
	 *            The namespace. This needs to be a properly formed URI.
	 * @param theLocalName
	 *            The local name.
	 */
	DrasatorURI(final String theNS, final String theLocalName) {
		// The parts are kept as given, while mURI joins their trimmed forms.
		mLocalName = theLocalName;
		mNamespace = theNS;
		mURI = theNS.trim() + theLocalName.trim();
		mHashCode = mURI.hashCode();
	}

	@Override
	public String getNamespace() {
		return mNamespace;
	}

	@Override
	public String getLocalName() {
		return mLocalName;
	}

	@Override
	public String stringValue() {
		return mURI;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof DrasatorURI) {
			// fast path
			final DrasatorURI aURI = (DrasatorURI) theObj;
			// The full string, as for other URI types, however the two were split.
			return mURI.equals(aURI.mURI);
		}
		else if (theObj instanceof URI) {
			// slow-ish path, check the string-values
			return ((URI) theObj).stringValue().equals(mURI);
		}

		return false;
	}

	@Override
	public String toString() {
		return mURI;
	}

}
