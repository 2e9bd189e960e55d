/*
 * Builds the Netty initializer for each accepted child channel. Local in-VM channels get the
 * single injected ServerHandler directly. Socket channels get a fresh ProtocolHandler that sniffs
 * the first bytes and chooses SSL, gzip or a protocol. The initializer reads mProtocols and
 * mOptions when a channel is set up, so both setters must be called before connections arrive;
 * RPCServer's constructor calls both.
 */
package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Options;
import com.google.inject.Inject;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.socket.SocketChannel;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultPipelineFactory implements PipelineFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPipelineFactory.class);

    private final ServerHandler mServerHandler;

    /**
     * Not final and set through setters; the socket initializer reads the current value for each
     * new channel, so a later call affects only later connections.
     */
    private Set<Protocol> mProtocols;

    private Options mOptions;

    @Inject
    public DefaultPipelineFactory(ServerHandler theServerHandler) {
        mServerHandler = theServerHandler;
    }

    @Override
    public boolean isAutoRead() {
        return true;
    }

    @Override
    public ChannelInitializer create(final boolean isLocal) {
        if (isLocal) {
            return new ChannelInitializer<LocalChannel>() {
                @Override
                public void initChannel(final LocalChannel theChannel) throws Exception {
                    // The same mServerHandler instance is added to every local channel's pipeline.
                    theChannel.pipeline().addLast(mServerHandler);
                }
            };
        } else {
            return new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(final SocketChannel theChannel) throws Exception {
                    // A new ProtocolHandler is needed per channel because a ByteToMessageDecoder
                    // buffers bytes per connection and cannot be shared.
                    theChannel.pipeline().addFirst("ProtocolHandler", new ProtocolHandler(mProtocols, mOptions));
                }
            };
        }
    }

    @Override
    public void setServerOptions(final Options theServerOptions) {
        mOptions = theServerOptions;
    }

    @Override
    public void setProtocols(final Set<Protocol> theProtocols) {
        mProtocols = theProtocols;
    }
}
