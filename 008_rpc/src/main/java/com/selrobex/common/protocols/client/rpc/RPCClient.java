package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.protocols.client.Client;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.ConnectionContext;
import com.selrobex.common.protocols.rpc.Message;

import java.util.concurrent.Future;

/**
 * Asynchronous RPC client whose messages carry a connection context of type C.
 */
public interface RPCClient<C extends ConnectionContext> extends Client {
	/**
	 * Send the given message asynchronously, returning a handle to the return value for the given message.
	 *
	 * @param theCmd the message to send
	 * @return the Future representing the message.
	 * @throws ClientException
	 */
	Future<Message<C, ?>> send(Message<C, ?> theCmd) throws ClientException;
}
