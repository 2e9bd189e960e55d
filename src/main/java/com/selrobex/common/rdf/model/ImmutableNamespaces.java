/*
 * Holds a fixed list of namespaces, copied once into a Guava ImmutableList so later changes to the
 * caller's array or iterable do not show, and iterated in the order given.
 */
package com.selrobex.common.rdf.model;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import org.openrdf.model.Namespace;

/**
 * Namespaces which cannot be changed.
 */
final class ImmutableNamespaces implements Namespaces {

	private final ImmutableList<Namespace> mNamespaces;

	ImmutableNamespaces(final Namespace... theNamespaces) {
		// Guava's copyOf throws NullPointerException if any namespace is null.
		mNamespaces = ImmutableList.copyOf(theNamespaces);
	}

	ImmutableNamespaces(final Iterable<Namespace> theNamespaces) {
		mNamespaces = ImmutableList.copyOf(theNamespaces);
	}

	@Override
	public Iterator<Namespace> iterator() {
		return mNamespaces.iterator();
	}
}
