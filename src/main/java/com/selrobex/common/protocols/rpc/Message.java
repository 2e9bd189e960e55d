/*
 * Holds one immutable RPC message: an id, a message type, a datatype, a context, an optional
 * payload and an optional error. Every static create overload reaches the six-argument constructor
 * through the private ones. Overloads without an id draw a random UUID. The error overload sets
 * both types to PrimitiveTypes.ErrorType and leaves the context and payload null. Equality and
 * hashing cover the id, both types, the payload and the error, but not the context.
 */
package com.selrobex.common.protocols.rpc;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.UUID;

public final class Message<C extends MessageContext, T> {
	/**
	 * The unknown ID to be assigned to system generated errors.
	 *
	 */
	public static final UUID UNKNOWN_ID = new UUID(0, 0);

	/**
	 * The TID
	 */
	private final UUID mId;

	/**
	 * The message contents
	 */
	private final T mObject;

	/**
	 * The type of thing in the message
	 */
	private final MessageType mMessageType;

	/**
	 * The type of data in the message
	 */
	private final Datatype mDatatype;

	/**
	 * The context for this message
	 */
	private final C mContext;

	/**
	 * Either the exception given to the error overload or, when none is given, a Throwable
	 * payload; null otherwise.
	 */
	private final Throwable mException;

	private Message(MessageType theMessageType, Datatype theType, C theContext) {
		this(theMessageType, theType, theContext, null);
	}

	private Message(MessageType theMessageType, Datatype theType, C theContext, T theObject) {
		this(UUID.randomUUID(), theMessageType, theType, theContext, theObject, null);
	}

	private Message(UUID theId, MessageType theMessageType, Datatype theType, C theContext) {
		this(theId, theMessageType, theType, theContext, null);
	}

	private Message(UUID theId, MessageType theMessageType, Datatype theType, C theContext, T theObject) {
		this(theId, theMessageType, theType, theContext, theObject, null);
	}

	private Message(UUID theId, Throwable theException) {
		this(theId, PrimitiveTypes.ErrorType, PrimitiveTypes.ErrorType, null, null, theException);
	}

	private Message(UUID theId, MessageType theMessageType, Datatype theType, C theContext, T theObject, Throwable theException) {
		this.mId = theId;
		this.mMessageType = theMessageType;
		this.mDatatype = theType;
		this.mObject = theObject;
		this.mContext = theContext;

		// A Throwable sent as an ordinary payload also counts as the error. For example,
		// create(type, datatype, ctx, new IOException()) gives hasException true, and getException
		// returns that same payload object.
		if (theObject instanceof Throwable && theException == null) {
			mException = (Throwable)mObject;
		}
		else {
			mException = theException;
		}
	}

	public static <C extends MessageContext> Message<C, Void> create(UUID theId, Throwable theException) {
		return new Message<C, Void>(theId, theException);
	}

	public static <C extends MessageContext, T> Message<C, T> create(UUID theId, MessageType theMessageType, Datatype theType, C theContext) {
		return new Message<C, T>(theId, theMessageType, theType, theContext);
	}

	public static <C extends MessageContext, T> Message<C, T> create(UUID theId, MessageType theMessageType, Datatype theType, C theContext, T theObject) {
		return new Message<C, T>(theId, theMessageType, theType, theContext, theObject);
	}



	/**
	 * Each call draws a new random id, so two messages built from identical arguments are not
	 * equal.
	 */
	public static <C extends MessageContext, T> Message<C, T> create(MessageType theMessageType, Datatype theType, C theContext, T theObject) {
		return new Message<C, T>(theMessageType, theType, theContext, theObject);
	}

	public static <C extends MessageContext, T> Message<C, T> create(MessageType theMessageType, Datatype theType, C theContext) {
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
		// name() is called on both types, so they must be non-null here; the context is left out
		// of the text.
		return MoreObjects.toStringHelper(Message.class)
		                  .add("id", mId)
		                  .add("message", mMessageType.name())
		                  .add("datatype", mDatatype.name())
		                  .add("error", hasException())
		                  .add("data", mObject)
		                  .toString();
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof Message) {
			Message aMessage = (Message) theObj;
			// Types are compared by reference, which matches for enum constants such as RDFTypes;
			// the context takes no part.
			return mMessageType == aMessage.mMessageType &&
			       mDatatype == aMessage.mDatatype &&
			       Objects.equal(mId, aMessage.mId) &&
			       Objects.equal(mObject, aMessage.mObject) &&
			       Objects.equal(mException, aMessage.mException);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal messages hash alike.
		return Objects.hashCode(mMessageType, mDatatype, mId, mObject, mException);
	}
}
