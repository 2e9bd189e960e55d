/*
 * RPC client contract: execute sends one command message and returns the reply message typed by
 * the caller.
 */
package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.protocols.client.Client;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;

public interface RPCClient<C extends MessageContext> extends Client {

	<T> Message<C, T> execute(Message<C, ?> theCmd) throws ClientException;
}
