/*
 * Immutable URI value that splits a trimmed string into namespace and local name once, at
 * construction, and keeps all three strings. The one-string constructor finds the split with
 * getLocalNameIndex, which honours the class-wide RELATIVE_URI switch; the two-string constructor
 * takes the split as given. Identity, hashing and printing all use the full string only.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.base.SystemUtil;

import org.openrdf.model.IRI;
import org.openrdf.model.URI;

/**
 * <p>Drasator implementation of {@link URI}.</p>
 *
 */
@Deprecated
final class DrasatorURI extends DrasatorResource implements URI, IRI, DrasatorValue {

	/**
	 * Same property and split rules as DrasatorIRI.
	 */
	private static final boolean RELATIVE_URI = SystemUtil.getPropertyAsBoolean("com.selrobex.common.rdf.model.relative_uri", false);

	private static final long serialVersionUID = 8492682135904384990L;

    private final String mURI;

	private final String mLocalName;

	private final String mNamespace;

	/**
	 * Fails with IllegalArgumentException when no '#', '/' or ':' is present and RELATIVE_URI is
	 * false.
	 */
	DrasatorURI(final String theURI) {
		mURI = theURI.trim();
		int aIndex = getLocalNameIndex(mURI);

		mLocalName = mURI.substring(aIndex);
		mNamespace = mURI.substring(0, aIndex);
	}

	/**
	 * No separator search runs here, so any split is accepted; the full string joins the trimmed
	 * parts.
	 */
	DrasatorURI(final String theNS, final String theLocalName) {
		mLocalName = theLocalName;
		mNamespace = theNS;
    	mURI = theNS.trim() + theLocalName.trim();
	}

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

		// With RELATIVE_URI set and no separator, -1 becomes 0: empty namespace, whole string as
		// local name.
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
		else if (theObj instanceof DrasatorURI) {
			DrasatorURI aURI = (DrasatorURI) theObj;
			return mURI.equals(aURI.mURI);
		}
		else if (theObj instanceof URI) {
			return ((URI) theObj).stringValue().equals(mURI);
		}

		return false;
    }

	@Override
	public String toString() {
		return mURI;
	}
}
