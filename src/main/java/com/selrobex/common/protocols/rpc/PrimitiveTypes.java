package com.selrobex.common.protocols.rpc;

import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>
 * High level data types for a message between the server and the client for a specific protocol.
 * </p>
 * <p>
 * Each message between the client and server has a data type.  Each of these types corresponds to a
 * high level primitive type between the server and the client.
 * </p>
 *
 */
public enum PrimitiveTypes implements Datatype, MessageType {
    /**
     * Specifies that the message is of type long.
     */
    Long(Consts.LONG),

    /**
     * Specifies that the message is of type integer.
     */
    Integer(Consts.INTEGER),

    /**
     * Specifies that the message is of type string.
     */
    String(Consts.STRING),

    /**
     * Specifies that the message is of type boolean.
     */
    Boolean(Consts.BOOLEAN),

    /**
     * Specifies that the message is of type float.
     */
    Float(Consts.FLOAT),

    /**
     * Specifies that the message is of type double.
     */
    Double(Consts.DOUBLE),

    /**
     * Specifies that the message is of type short.
     */
    Short(Consts.SHORT),

    /**
     * Specifies that the message is of type byte.
     */
    Byte(Consts.BYTE),

    /**
     * Specifies that the message is of type UUID.
     */
    UUID(Consts.UUID),


    /**
     * Specifies that the message denotes an exception has occurred.
     */
    ErrorType(Consts.EXCEPTION),

    /**
     * Specifies that the message is a list of strings.
     */
    ListStrings(Consts.LIST_STRINGS),

    /**
     * Specifies that the message is a file.
     */
    File(Consts.FILE),

    /**
     * Specifies that there is intentionally no type.
     */
    None(Consts.NONE);

    /**
     * The range of valid values of the primitive types
     */
    public static final Range<Integer> VALUE_RANGE = Range.closed(Long.value(), PrimitiveTypes.None.value());

    private final int mValue;

    /**
     * Backs contains(). Only constants of this enum are members, so RDFTypes or other
     * implementations test false.
     */
    private static EnumSet<PrimitiveTypes> TYPES = EnumSet.allOf(PrimitiveTypes.class);

    /**
     * Wire values must stay unique and run from LONG (0) to NONE (12), since VALUE_RANGE is built
     * from the Long and None values.
     */
    PrimitiveTypes(final int theValue) {
        mValue = theValue;
    }

    /**
     * The wire value used to specify what type of message is present.
     *
     * @return the value used to specify the type of message
     */
    @Override
    public int value() {
        return mValue;
    }

    /**
     * Tells primitive types apart from other Datatype implementations such as RDFTypes.
     */
    public static boolean contains(final Datatype theType) {
        return TYPES.contains(theType);
    }

    public static boolean contains(final MessageType theType) {
        return TYPES.contains(theType);
    }


    /**
     * Will return the type of the message given the specific value.  Throws an exception if no value exists.
     *
     * @param theValue the value to lookup
     * @return the message type associated with the value.
     */
    public static PrimitiveTypes valueOf(final int theValue) {

        // Looks up by wire value; this is an overload beside the enum's built-in valueOf(String).
        // Any value outside 0 to 12 throws IllegalArgumentException.
        switch (theValue) {
            case Consts.LONG:
                return PrimitiveTypes.Long;
            case Consts.INTEGER:
                return PrimitiveTypes.Integer;
            case Consts.STRING:
                return PrimitiveTypes.String;
            case Consts.BOOLEAN:
                return PrimitiveTypes.Boolean;
            case Consts.FLOAT:
                return PrimitiveTypes.Float;
            case Consts.DOUBLE:
                return PrimitiveTypes.Double;
            case Consts.SHORT:
                return PrimitiveTypes.Short;
            case Consts.BYTE:
                return PrimitiveTypes.Byte;
            case Consts.UUID:
                return UUID;
            case Consts.EXCEPTION:
                return ErrorType;
            case Consts.LIST_STRINGS:
                return ListStrings;
            case Consts.FILE:
                return PrimitiveTypes.File;
            case Consts.NONE:
                return PrimitiveTypes.None;
            default:
                throw new IllegalArgumentException("Unknown value type");
        }
    }

    /**
     * Constants used to define the values associated with each of the types of data.
     */
    public interface Consts {

        /**
         * These numbers are the wire values. They must not collide with the RDFTypes values, which
         * start at 50.
         */
        int LONG = 0;

        int INTEGER = 1;

        int STRING = 2;

        int BOOLEAN = 3;

        int FLOAT = 4;

        int DOUBLE = 5;

        int SHORT = 6;

        int BYTE = 7;

        int UUID = 8;

        int EXCEPTION = 9;

        int LIST_STRINGS = 10;

        int FILE = 11;

        /**
         * NONE must stay the highest value, or a newer constant would fall outside VALUE_RANGE.
         */
        int NONE = 12;
    }
}
