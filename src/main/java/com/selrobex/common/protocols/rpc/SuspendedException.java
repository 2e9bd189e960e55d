/*
 * A checked exception that carries the message type of a request this server declined; a null type
 * leaves the message suffix empty.
 */
package com.selrobex.common.protocols.rpc;

public final class SuspendedException extends Exception {

	private final MessageType mMessageType;

	public SuspendedException(MessageType theMessageType) {
		super("This server is not part of the cluster, cannot respond to request: " + (theMessageType == null ? "" : theMessageType));
		mMessageType = theMessageType;
	}

	public MessageType getMessageType() {
		return mMessageType;
	}
}
