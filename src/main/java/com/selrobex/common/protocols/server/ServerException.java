/*
 * Checked failure of a server, such as one that cannot start, with optional cause.
 */
package com.selrobex.common.protocols.server;

public class ServerException extends Exception {

	public ServerException(final String theMessage) {
		super(theMessage);
	}

	public ServerException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
