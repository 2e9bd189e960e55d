package com.selrobex.common.protocols.server.rpc;

import io.netty.channel.ChannelInboundHandler;

/**
 * Receives the decoded {@link com.selrobex.common.protocols.rpc.Message}s of all connections and writes the replies;
 * one instance serves every channel, so it must be {@link io.netty.channel.ChannelHandler.Sharable}. Bound by the
 * caller beside {@link RPCServerModule}.
 */
public interface ServerHandler extends ChannelInboundHandler {
}
