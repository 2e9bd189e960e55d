/*
 * Supplies the child channel initializer; options and protocols are set before create's
 * initializer runs.
 */
package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Options;

import io.netty.channel.ChannelInitializer;

import java.util.Set;

public interface PipelineFactory {
    ChannelInitializer create(final boolean isLocal);

    void setServerOptions(Options theServerOptions);

    void setProtocols(Set<Protocol> theProtocols);

    boolean isAutoRead();
}
