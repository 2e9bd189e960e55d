package com.selrobex.common.protocols.server;

import java.net.SocketAddress;

/**
 * A server listening at an address.
 */
public interface Server {

	SocketAddress address();

	Server start() throws ServerException;

	void stop();

	boolean isRunning();
}
