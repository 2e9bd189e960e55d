package com.selrobex.common.protocols.rpc;

/**
 * The kind of a RPC {@link Message}, sent on the wire as its {@link #value()}.
 */
public interface MessageType {

	int value();

	String name();
}
