package com.selrobex.common.protocols.rpc;

import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>RDF message and data types, complementing {@link PrimitiveTypes}.</p>
 */
public enum RDFTypes implements Datatype, MessageType {

    /**
     * Data type that represents a single RDF graph
     */
    Graph(Consts.Graph),

    /**
     * Data type for a graph result
     */
    GraphResult(Consts.GraphResult),

    /**
     * A compressed RDF graph
     */
    CompressedGraph(Consts.CompressedGraph),

    Tuples(Consts.Tuples),

    AskResult(Consts.AskResult),

    SelectResult(Consts.SelectResult),

    Dictionary(Consts.Dictionary),

    CompressedTuples(Consts.CompressedTuples),

    CompressedGraphResult(Consts.CompressedGraphResult),

    GraphStream(Consts.GraphStream),

    /**
     * Type that represents a single RDF resource
     */
    Resource(Consts.Resource),

    /**
     * Type that represents a reference to a file
     */
    FileReference(Consts.FileReference);

    private final int mValue;

    /**
     * Backs contains(). Only RDFTypes constants are members.
     */
    public static EnumSet<RDFTypes> TYPES = EnumSet.allOf(RDFTypes.class);


    /**
     * The min and max of the values of the enumeration
     */
    public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE, Consts.FileReference);


    private RDFTypes(int theValue) {
        mValue = theValue;
    }

    @Override
    public int value() {
        return mValue;
    }

    public static boolean contains(final MessageType theType) {
        return TYPES.contains(theType);
    }

    public static boolean contains(final Datatype theType) {
        return TYPES.contains(theType);
    }


    /**
     * Will return the type of the message given the specific value. Throws
     * an exception of no value can be found.
     *
     * @param theValue the value to find the message type for
     * @return the message type associated with the value.
     */
    public static RDFTypes valueOf(int theValue) {
        // Maps wire values back to constants. VALUE_RANGE spans 50 to 66, but 56, 57 and 61 to 63
        // have no member here and throw IllegalArgumentException.
        switch (theValue) {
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
            default:
                throw new IllegalArgumentException(theValue + " is not valid RDF message or data type");
        }
    }

    public interface Consts {

        /**
         * Every RDF value is an offset from BASE (50), above the primitive range 0 to 12, so the
         * two enums never share a wire value.
         */
        int BASE = 50;

        int Graph = BASE;

        int GraphResult = BASE + 1;

        int CompressedGraph = BASE + 2;

        int Tuples = BASE + 3;

        int AskResult = BASE + 4;

        int SelectResult = BASE + 5;

        /**
         * Offsets 6 and 7 are skipped, so values 56 and 57 map to no member.
         */
        int Dictionary = BASE + 8;

        int CompressedTuples = BASE + 9;

        int CompressedGraphResult = BASE + 10;

        /**
         * Offsets 11 to 13 have constants but no enum member, so valueOf rejects them.
         */
        int PRED_DICTIONARY = BASE + 11;

        int QPRED_DICTIONARY = BASE + 12;

        int QNP_GRAPH = BASE + 13;

        int GraphStream = BASE + 14;

        int Resource = BASE + 15;

        /**
         * The highest value and the upper bound of VALUE_RANGE. A member numbered beyond it needs
         * the range moved as well.
         */
        int FileReference = BASE + 16;
    }
}
