package com.selrobex.common.net;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.net.MediaType;

/**
 * Holds the media types for RDF serializations and SPARQL payloads, plus lists that group them for
 * matching.
 */
public final class RDFMediaTypes {

	private RDFMediaTypes() {
		throw new AssertionError();
	}

	public static final MediaType TURTLE = MediaType.create("text", "turtle");

	public static final MediaType TURTLE_DEPRECATED = MediaType.create("application", "x-turtle");

	public static final MediaType RDFXML = MediaType.create("application", "rdf+xml");

	/**
	 * The charset parameter is part of this constant, so an exact-equality lookup only matches
	 * text/plain if it also carries the US-ASCII charset.
	 */
	public static final MediaType NTRIPLES = MediaType.create("text", "plain").withCharset(Charsets.US_ASCII);

	public static final MediaType JSONLD = MediaType.create("application", "ld+json");

	public static final MediaType N3 = MediaType.create("text", "n3");

	public static final MediaType TRIG = MediaType.create("application", "x-trig");

	public static final MediaType TRIX = MediaType.create("application", "trix");

    public static final MediaType NQUADS = MediaType.create("text", "x-nquads");

	public static final MediaType SPARQL_XML = MediaType.create("application", "sparql-results+xml");

	public static final MediaType SPARQL_JSON = MediaType.create("application", "sparql-results+json");

	public static final MediaType SPARQL_BINARY = MediaType.create("application", "x-binary-rdf-results-table");

	public static final MediaType SPARQL_BOOLEAN = MediaType.create("text", "boolean");

	public static final MediaType SPARQL_UPDATE = MediaType.create("application", "sparql-update");

	public static final MediaType SPARQL_QUERY = MediaType.create("application", "sparql-query");

	public static final ImmutableList<MediaType> SPARQL_TYPES = ImmutableList.of(SPARQL_XML, SPARQL_JSON, SPARQL_BINARY, SPARQL_BOOLEAN);

	/** List of all the RDF MediaTypes. */
	public static final ImmutableList<MediaType> RDF_TYPES = ImmutableList.of(TURTLE, TURTLE_DEPRECATED, RDFXML, NTRIPLES, JSONLD, N3, TRIG, TRIX, NQUADS);

	/** List of alternative Turtle mime types. */
	public static final ImmutableList<MediaType> TURTLE_TYPES = ImmutableList.of(TURTLE, TURTLE_DEPRECATED);

	/**
	 * SPARQL result types come first, then RDF types, giving 13 entries in that order.
	 */
	public static final ImmutableList<MediaType> QUERY_RESULTS = ImmutableList.copyOf(Iterables.concat(SPARQL_TYPES, RDF_TYPES));

	/**
	 * Gets whether or not the mime type corresponds to one of the turtle types
	 * @param theType the type to check
	 * @return whether or not the mime type corresponds to one of the turtle types
	 */
	public static boolean isTurtle(final MediaType theType) {
		// Unlike isQueryResults, this uses MediaType.is, so extra parameters on theType such as a
		// charset still match.
		return theType != null && (theType.is(TURTLE) | theType.is(TURTLE_DEPRECATED));
	}

	/**
	 * Gets whether or not the mime type corresponds to one of the query results types
	 * @param theType the type to check
	 * @return whether or not the mime type corresponds to one of the query results types
	 */
	public static boolean isQueryResults(final MediaType theType) {
		// List equality compares type, subtype and all parameters, so
		// "application/sparql-results+json; charset=UTF-8" is not reported as a query result type.
		return SPARQL_TYPES.contains(theType);
	}

	/**
	 * Gets whether or not the mime type corresponds to one of the rdf types
	 * @param theType the type to check
	 * @return whether or not the mime type corresponds to one of the rdf types
	 */
	public static boolean isRDF(final MediaType theType) {
		// Each check uses MediaType.is, so parameters on theType beyond those of the constant do
		// not prevent a match.
		for (MediaType aType : RDF_TYPES) {
			if (theType.is(aType)) {
				return true;
			}
		}

		return false;
	}
}
