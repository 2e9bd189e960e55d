package com.selrobex.common.protocols.rpc;

import com.google.common.base.Objects;

import java.util.UUID;

/**
 * A single message operation between the server and client.  Has both a <em>message type</em> and a <em>datatype</em> specified.
 * <p/>
 * The <em>message type</em> specifies which type of message operation that we are performing between the server and the client.
 * </p>
 * <p>
 * Every message parameter is represented as some sort of <em>datatype</em>.  Within this class, minimal support
 * is given to primtive types (e.g., strings, longs, integers, etc) as well as several RDF types such as Graphs
 * (see {@link RDFTypes} for details.
 * </p>
 * <p>
 * Additionally, a message will have either the underlying data (e.g., a string, long, Graph) or instead have an exception
 * passed along.
 * </p>
 * <p>
 * Every message, by default gets assigned a random identifier.
 * </p>
 *
 */
public final class Message <C extends ConnectionContext, T> {

    /**
     * A message ID that is unknown--typically used when an error occurs before the message can be read completely.
     */
    public static final UUID UNKNOWN_ID = new UUID(0L, 0L);

    private final UUID mId;

    private final T mObject;

    private final MessageType mMessageType;

    private final Datatype mDatatype;

    private final C mContext;

    private final Throwable mException;

    /**
     * Messages made without an explicit ID get a fresh random UUID, so two messages with equal
     * payloads still compare unequal.
     */
    private Message(final MessageType theMessageType, final Datatype theType, final C theContext) {
        this(theMessageType, theType, theContext, null);
    }

    private Message(final MessageType theMessageType, final Datatype theType, final C theContext, final T theObject) {
        this(UUID.randomUUID(), theMessageType, theType, theContext, theObject, null);
    }

    private Message(final UUID theId, final MessageType theMessageType, final Datatype theType, final C theContext) {
        this(theId, theMessageType, theType, theContext, null);
    }

    private Message(final UUID theId, final MessageType theMessageType, final Datatype theType, final C theContext, final T theObject) {
        this(theId, theMessageType, theType, theContext, theObject, null);
    }

    /**
     * Error messages use ErrorType as both message type and datatype, with no context or payload,
     * so getContext() and getObject() return null.
     */
    private Message(final UUID theId, final Throwable theException) {
        this(theId, PrimitiveTypes.ErrorType, PrimitiveTypes.ErrorType, null, null, theException);
    }

    private Message(final UUID theId, final MessageType theMessageType, final Datatype theType, final C theContext, final T theObject, final Throwable theException) {
        mId = theId;
        mMessageType = theMessageType;
        mDatatype = theType;
        mObject = theObject;
        mContext = theContext;
        if (mObject instanceof Throwable && theException == null) { // a throwable payload doubles as the message's exception
            mException = (Throwable) mObject;
        }
        else {
            // Otherwise the explicit exception is used, which may be null. When one is given, it
            // wins even if the payload is also a Throwable.
            mException = theException;
        }
    }

    /**
     * Builds an error message for the given ID. UNKNOWN_ID serves when the request ID could not be
     * read.
     */
    public static <C extends ConnectionContext> Message<C, Void> create(final UUID theId, final Throwable theException) {
        return new Message<C, Void>(theId, theException);
    }

    /**
     * Keeps the given ID rather than drawing a random one.
     */
    public static <C extends ConnectionContext, T> Message<C, T> create(final UUID theId, final MessageType theMessageType, final Datatype theType, final C theContext) {
        return new Message<C, T>(theId, theMessageType, theType, theContext);
    }

    public static <C extends ConnectionContext, T> Message<C, T> create(final UUID theId, final MessageType theMessageType, final Datatype theType, final C theContext, final T theObject) {
        return new Message<C, T>(theId, theMessageType, theType, theContext, theObject);
    }

    public static <C extends ConnectionContext, T> Message<C, T> create(final MessageType theMessageType, final Datatype theType, final C theContext, final T theObject) {
        return new Message<C, T>(theMessageType, theType, theContext, theObject);
    }

    public static <C extends ConnectionContext, T> Message<C, T> create(final MessageType theMessageType, final Datatype theType, final C theContext) {
        return new Message<C, T>(theMessageType, theType, theContext);
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public Datatype getDatatype() {
        return mDatatype;
    }

    public C getContext() {
        return mContext;
    }

    public UUID getId() {
        return mId;
    }

    public T getObject() {
        return mObject;
    }

    public boolean hasException() {
        return mException != null;
    }

    public Throwable getException() {
        return mException;
    }

    @Override
    public String toString() {
        // Calls name() on both types, so a message created with a null message type or datatype
        // throws NullPointerException here.
        return Objects.toStringHelper(Message.class)
                      .add("id", mId)
                      .add("message", mMessageType.name())
                      .add("datatype", mDatatype.name())
                      .add("error", hasException())
                      .add("data", mObject)
                      .toString();
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof Message) {
            final Message aMessage = (Message) theObj;
            // Types are compared by identity, which holds for enum constants. The connection
            // context takes no part in equality.
            return mMessageType == aMessage.mMessageType &&
                   mDatatype == aMessage.mDatatype &&
                   Objects.equal(mId, aMessage.mId) &&
                   Objects.equal(mObject, aMessage.mObject) &&
                   Objects.equal(mException, aMessage.mException);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals() compares, keeping the two consistent.
        return Objects.hashCode(mMessageType, mDatatype, mId, mObject, mException);
    }
}
