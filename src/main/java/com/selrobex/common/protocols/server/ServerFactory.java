package com.selrobex.common.protocols.server;

import com.selrobex.common.base.Options;

import java.net.SocketAddress;

/**
 * Creates servers; bound by RPCServerModule to create RPCServers.
 */
public interface ServerFactory {

	Server create(SocketAddress theAddress, Options theOptions);
}
