package com.selrobex.common.protocols.rpc;

/**
 * The type of the data a RPC {@link Message} carries, sent on the wire as its {@link #value()}.
 */
public interface Datatype {

	int value();

	String name();
}
