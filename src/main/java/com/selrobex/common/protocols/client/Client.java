/*
 * Contract for a client connection that can be closed and asked whether it is closed.
 */
package com.selrobex.common.protocols.client;

public interface Client extends AutoCloseable {

	void close();

	boolean isClosed();
}
