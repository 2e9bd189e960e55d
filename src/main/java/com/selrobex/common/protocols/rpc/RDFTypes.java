package com.selrobex.common.protocols.rpc;

import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * The collection of constants which define the RDF RPC types.
 *
 */
public enum RDFTypes implements Datatype, MessageType {
	/**
	 * Used for an rdf io stream of statements
	 */
	Graph(Consts.Graph),

	/**
	 * Used for a single operation graph result
	 */
	GraphResult(Consts.GraphResult),

	/**
	 * Used for Graph in a serialized form (where subjects, predicates and objects reduced to integer identifiers)
	 */
	CompressedGraph(Consts.CompressedGraph),

	/**
	 * The type used for query request tuples
	 */
	Tuples(Consts.Tuples),

	/**
	 * Used for the result of an ASK query (boolean, resource reference rather than string)
	 */
	AskResult(Consts.AskResult),

	/**
	 * Used for results of SPARQL Select operation,
	 */
	SelectResult(Consts.SelectResult),

	/**
	 * The type used for name to value binding dictionaries
	 */
	Dictionary(Consts.Dictionary),

	/**
	 * Tuples in serialized form (where subjects, predicates and objects reduced to integer identifiers)
	 */
	CompressedTuples(Consts.CompressedTuples),

	/**
	 * Type used for the result of an RDF construct query
	 */
	CompressedGraphResult(Consts.CompressedGraphResult),

	/**
	 * Used for an rdf io stream of statements
	 */
	GraphStream(Consts.GraphStream),

	/**
	 * Used to pass a node in a cluster message
	 */
	Resource(Consts.Resource),

	/**
	 * Used to pass a file reference from client to server.
	 */
	FileReference(Consts.FileReference),
	/**
	 * A binary stream.
	 */
	Binary(Consts.BINARY);

	/**
	 * Interfaces used to define the available enum types
	 */
	public interface Consts {
		/**
		 * The base index to start at
		 */
		int BASE = 50;
		/**
		 * Used for an rdf io stream of statements
		 */
		int Graph = BASE;

		/**
		 * Used for a single operation graph result
		 */
		int GraphResult = BASE + 1;

		/**
		 * Used for Graph in a serialized form (where subjects, predicates and objects reduced to integer identifiers)
		 */
		int CompressedGraph = BASE + 2;

		/**
		 * The type used for query request tuples
		 */
		int Tuples = BASE + 3;

		/**
		 * Used for the result of an ASK query (boolean, resource reference rather than string)
		 */
		int AskResult = BASE + 4;

		/**
		 * Used for results of SPARQL Select operation,
		 */
		int SelectResult = BASE + 5;

		/**
		 * Used for name to value binding dictionaries
		 */
		int Dictionary = BASE + 8;

		/**
		 * Tuples in serialized form (where subjects, predicates and objects reduced to integer identifiers)
		 */
		int CompressedTuples = BASE + 9;

		/**
		 * Type used for the result of an RDF construct query
		 */
		int CompressedGraphResult = BASE + 10;

		/**
		 * Type used to communicate dictionary transformations
		 */
		int PRED_DICTIONARY = BASE + 11;
		/**
		 * Type used to communicate quad pattern to predicate dictionary transformations.
		 */
		int QPRED_DICTIONARY = BASE + 12;
		/**
		 * Type used to communicate quad patterns
		 */
		int QNP_GRAPH = BASE + 13;

		/**
		 * Used for an rdf io stream of statements
		 */
		int GraphStream = BASE + 14;

		/**
		 * Used to pass a node in cluster messages
		 */
		int Resource = BASE + 15;

		/**
		 * Used to pass a file reference in a request
		 */
		int FileReference = BASE + 16;
		/**
		 * Type used to communicate a binary stream of data.
		 */
		int BINARY = BASE + 17;
	}

	/**
	 * The constant value of the instance, used to bridge up to the {@link Consts}
	 */
	private final int mValue;

	/**
	 * The collection of types
	 */
	public static EnumSet<RDFTypes> TYPES = EnumSet.allOf(RDFTypes.class);

	/**
	 * The closed range runs from 50 (BASE) to 67 (BINARY). It only pre-filters values: 56 and 57
	 * are unassigned, and 61 to 63 belong to Consts entries with no enum constant. All five lie
	 * inside the range, yet valueOf throws for them.
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE, Consts.BINARY);
	/**
	 * Create a new instance
	 *
	 * @param theValue the value for the type
	 */
	RDFTypes(int theValue) {
		// The value always comes from Consts, so the enum and its int form stay aligned through
		// the same constant.
		mValue = theValue;
	}

	/**
	 * Get the raw constant value for the type
	 *
	 * @return the value
	 */
	@Override
	public int value() {
		return mValue;
	}

	/**
	 * Check if the provided type was contained in the set of known types
	 *
	 * @param theType the type to check
	 *
	 * @return if the type was found
	 */
	public static boolean contains(MessageType theType) {
		// EnumSet.contains returns false for null and for any object that is not an RDFTypes.
		// Another MessageType with a matching value is therefore not recognised.
		return TYPES.contains(theType);
	}

	/**
	 * Check if the provided type was contained in the set of known types
	 *
	 * @param theType the type to check
	 *
	 * @return if the type was found
	 */
	public static boolean contains(Datatype theType) {
		// The same rule applies to Datatype: only RDFTypes instances count, and null gives false.
		return TYPES.contains(theType);
	}

	/**
	 * Return the enum instance for the provided value, if one exists
	 *
	 * @param theValue the value being sought
	 *
	 * @return The enum instance
	 */
	public static RDFTypes valueOf(int theValue) {
		// This overloads the generated valueOf(String). A new enum constant cannot be reached
		// through this method until a case is added here. Case labels must be compile-time
		// constants, which is why they name Consts fields.
		switch(theValue) {
			case Consts.Graph:
				return Graph;

			case Consts.GraphResult:
				return GraphResult;

			case Consts.CompressedGraph:
				return CompressedGraph;

			case Consts.Tuples:
				return Tuples;

			case Consts.AskResult:
				return AskResult;

			case Consts.SelectResult:
				return SelectResult;

			case Consts.Dictionary:
				return Dictionary;

			case Consts.CompressedTuples:
				return CompressedTuples;

			case Consts.CompressedGraphResult:
				return CompressedGraphResult;

			case Consts.GraphStream:
				return GraphStream;

			case Consts.Resource:
				return Resource;

			case Consts.FileReference:
				return FileReference;

			case Consts.BINARY:
				return Binary;

			default:
				// This throws for every unmapped value, including those inside VALUE_RANGE and the
				// dictionary and quad-pattern constants.
				throw new IllegalArgumentException(theValue + " is not valid RDF message or data type");
		}
	}
}
