/*
 * Immutable IRI value that splits a trimmed string into namespace and local name once, at
 * construction, and keeps all three strings. The one-string constructor finds the split with
 * getLocalNameIndex; the two-string constructor takes the split as given. Identity, hashing and
 * printing use the full string only.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.base.SystemUtil;

import org.openrdf.model.IRI;

/**
 * <p>Drasator implementation of {@link IRI}.</p>
 *
 */
final class DrasatorIRI extends DrasatorResource implements IRI, DrasatorValue {

	/**
	 * Read once, at class load, from a system property; false unless it is set.
	 */
	private static final boolean RELATIVE_URI = SystemUtil.getPropertyAsBoolean("com.selrobex.common.rdf.model.relative_uri", false);

	private static final long serialVersionUID = 8492682135904384990L;

    private final String mURI;

	private final String mLocalName;

	private final String mNamespace;

	/**
	 * Throws IllegalArgumentException when the string has no '#', '/' or ':' and RELATIVE_URI is
	 * false.
	 */
	DrasatorIRI(final String theURI) {
		mURI = theURI.trim();
		int aIndex = getLocalNameIndex(mURI);

		mLocalName = mURI.substring(aIndex);
		mNamespace = mURI.substring(0, aIndex);
	}

	/**
	 * Takes the caller's split without checking it; the full string joins the trimmed parts.
	 */
	DrasatorIRI(final String theNS, final String theLocalName) {
		mLocalName = theLocalName;
		mNamespace = theNS;
    	mURI = theNS.trim() + theLocalName.trim();
	}

	/**
	 * For "urn:isbn:123", with no '#' or '/', the last ':' at 8 gives 9, so the namespace is
	 * "urn:isbn:" and the local name is "123".
	 */
	public static int getLocalNameIndex(String uri) {
		int separatorIdx = uri.indexOf('#');
		if (separatorIdx < 0) {
			separatorIdx = uri.lastIndexOf('/');
		}
		if (separatorIdx < 0) {
			separatorIdx = uri.lastIndexOf(':');
		}
		if (separatorIdx < 0 && !RELATIVE_URI) {
			throw new IllegalArgumentException("No separator character found in the URI: " + uri);
		}

		// With RELATIVE_URI set and no separator, this returns 0: empty namespace, whole local
		// name.
		return separatorIdx + 1;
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
		return mURI.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof DrasatorIRI) {
			DrasatorIRI aURI = (DrasatorIRI) theObj;
			// By full string, as any other IRI, however the two were split.
			return mURI.equals(aURI.mURI);
		}
		else if (theObj instanceof IRI) {
			// A foreign IRI is equal when its stringValue matches the trimmed full string.
			return ((IRI) theObj).stringValue().equals(mURI);
		}

		return false;
    }

	@Override
	public String toString() {
		return mURI;
	}
}
