package com.selrobex.common.protocols.client.rpc;

import io.netty.channel.ChannelPipeline;

/**
 * The client side of a wire protocol: adds the handlers that encode outgoing and decode incoming {@link
 * com.selrobex.common.protocols.rpc.Message}s. Supplied by the caller of {@link DefaultRPCClient}.
 */
public interface ClientProtocol {

	void apply(ChannelPipeline thePipeline);
}
